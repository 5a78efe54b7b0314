/*
 * Ends a dialog-backed panel's hide animation and has the service dismiss the panel, unless a
 * newer animation has changed the token.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

import com.obvimex.box.feature.notificationpopup.ui.SwipeDismissFrameLayout

internal class HideDialogBackedPanelListener(
    private val view: SwipeDismissFrameLayout,
    private val service: NotificationPopupListenerService,
    private val animationToken: Long,
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        // Set before the token check, so the layer type is reset even when a newer animation owns
        // the panel.
        view.setLayerType(View.LAYER_TYPE_NONE, null)
        // A newer panel animation has started since this one; leave the panel to it.
        if (service.panelAnimationToken != animationToken) return
        service.isPanelAnimating = false
        service.dismissDialogBackedPanel(view)
    }
}
