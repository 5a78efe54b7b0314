/*
 * A suspending body run with a coroutine scope; it reads service state afresh on each run.
 */
package com.obvimex.box.feature.notificationpopup.service

import kotlinx.coroutines.CoroutineScope

// Re-applies the panel container style and overlay layout of the active panel.
internal class ReapplyPanelStyleOnBlurChange(private val service: NotificationPopupListenerService) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // This is skipped when there is no container view, and the style is recomputed on each run
        // rather than cached.
        service.panelContainerView?.let { layout ->
            service.applyPanelContainerVisualStyle(
                layout,
                service.currentPanelVisualStyle(),
            )
        }
        // New layout params are built on each run and passed with true; nothing happens when
        // activePanelView() returns null.
        service.activePanelView()?.let { layout ->
            service.applyOverlayLayoutIfChanged(
                layout,
                service.createPanelLayoutParams(),
                true,
            )
        }
    }
}
