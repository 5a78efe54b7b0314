/*
 * Toggles playback for a control-page click: an active controller gets pause or play, otherwise
 * the panel resumes the last known music playback.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.media.session.MediaController

private class ControlPagePlayPauseAction(
    private val activeController: MediaController?,
    private val panel: NotificationPopupMusicPanel,
    private val activeIsPlaying: Boolean
) : () -> Unit {
    override fun invoke() {
        val controller = activeController
        if (controller != null) {
            val transportControls = controller.transportControls
            // Chooses by the playing flag captured at construction, not by a fresh query of
            // session state.
            if (activeIsPlaying) transportControls.pause() else transportControls.play()
        } else {
            panel.resumeLastKnownMusicPlayback()
        }
    }
}
