/*
 * Ends a drag-dismiss animation: it dismisses the dialog-backed panel and clears the animating
 * flag, unless a newer animation has taken over.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.view.View
import com.obvimex.box.feature.notificationpopup.ui.SwipeDismissFrameLayout

class DragDismissPanelEndListener(private val view: SwipeDismissFrameLayout, private val service: NotificationPopupListenerService, private val animationToken: Long) : android.animation.AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: android.animation.Animator): Unit {
        // This runs before the token check, so even an animation that was replaced drops its
        // layer.
        view.setLayerType(View.LAYER_TYPE_NONE, null)
        // A newer panel animation has started since this one.
        if (service.panelAnimationToken != animationToken) return
        service.isPanelAnimating = false
        service.dismissDialogBackedPanel(view)
    }

}
