package com.obvimex.box.feature.notificationpopup.service

import android.view.Window
import com.obvimex.box.feature.notificationpopup.ui.SwipeDismissFrameLayout

/**
 * progress is 0 at closedY and 1 at openY, so alpha runs from 0.82 closed to 1.0 open.
 */
internal fun NotificationPopupListenerService.dialogWindowOpenStep(
    closedY: Int,
    openY: Int,
    window: Window,
    popupView: SwipeDismissFrameLayout
): (Int) -> Unit = { value ->
    val progress = ((value - closedY).toFloat() / (openY - closedY).toFloat()).coerceIn(0f, 1f)
    updatePanelDialogWindowY(window, value)
    popupView.translationY = 0f
    popupView.alpha = 0.82f + 0.18f * progress
}
