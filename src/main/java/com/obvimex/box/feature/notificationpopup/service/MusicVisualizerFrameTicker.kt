/*
 * Drives the visualizer's per-frame redraw: each run invalidates the view and reposts itself,
 * stopping once animation is off or the view detaches.
 */
package com.obvimex.box.feature.notificationpopup.service

private class MusicVisualizerFrameTicker(
    private val view: NotificationPopupMusicPanel.MusicVisualizerView
) : Runnable {
    override fun run() {
        if (view.animationRunning && view.isAttachedToWindow) {
            view.postInvalidateOnAnimation()
            view.postOnAnimation(this)
        }
    }
}
