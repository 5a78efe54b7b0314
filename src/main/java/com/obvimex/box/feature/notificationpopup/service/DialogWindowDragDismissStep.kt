package com.obvimex.box.feature.notificationpopup.service

import com.obvimex.box.feature.notificationpopup.ui.SwipeDismissFrameLayout

// Moves the dialog window to y and fades and shrinks the panel by how far it has travelled.
internal class DialogWindowDragDismissStep(private val startY: Int, private val totalOffset: Int, private val service: NotificationPopupListenerService, private val dialogWindow: android.view.Window, private val view: SwipeDismissFrameLayout) : kotlin.jvm.functions.Function1<Int, Unit> {
    override fun invoke(y: Int): Unit {
        // Upward travel as a fraction of totalOffset, clamped to 0..1. With startY 400,
        // totalOffset 200 and y 300, progress is 0.5; y at or below startY gives 0.
        val progress = ((startY - y).toFloat() / totalOffset).coerceIn(0f, 1f)
        service.updatePanelDialogWindowY(dialogWindow, y)
        // Zeroed so the window position alone places the panel.
        view.translationY = 0f
        view.alpha = 1f - progress
        // At progress 0.5, scaleX is 0.95 and scaleY is 0.9, so height shrinks twice as fast as
        // width.
        view.scaleX = 1f - (0.10f * progress)
        view.scaleY = 1f - (0.20f * progress)
    }

}
