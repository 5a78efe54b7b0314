/*
 * Skips the active media session back to its previous track; with no controller the click does
 * nothing.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.media.session.MediaController

private class ControlPagePreviousAction(
    private val activeController: MediaController?
) : () -> Unit {
    override fun invoke() {
        activeController?.transportControls?.skipToPrevious()
    }
}
