package com.obvimex.box.feature.notificationpopup.service

import com.obvimex.box.feature.notificationpopup.ui.SwipeDismissFrameLayout

// Moves the dialog window to y and fades and shrinks the panel by how far it has travelled.
internal class DialogWindowHideStep(private val startY: Int, private val totalOffset: Int, private val service: NotificationPopupListenerService, private val dialogWindow: android.view.Window, private val view: SwipeDismissFrameLayout) : kotlin.jvm.functions.Function1<Int, Unit> {
    override fun invoke(y: Int): Unit {
        // Same clamp as the drag dismiss. With startY 500, totalOffset 250 and y 375, progress is
        // 0.5 and alpha is 0.5.
        val progress = ((startY - y).toFloat() / totalOffset).coerceIn(0f, 1f)
        service.updatePanelDialogWindowY(dialogWindow, y)
        view.alpha = 1f - progress
        // Zeroed so the window position alone places the panel.
        view.translationY = 0f
        view.scaleX = 1f - (0.10f * progress)
        view.scaleY = 1f - (0.20f * progress)
    }

}
