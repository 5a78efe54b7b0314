/*
 * Skips the active media session to its next track; with no controller the click does nothing.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.media.session.MediaController

private class ControlPageNextAction(
    private val activeController: MediaController?
) : () -> Unit {
    override fun invoke() {
        activeController?.transportControls?.skipToNext()
    }
}
