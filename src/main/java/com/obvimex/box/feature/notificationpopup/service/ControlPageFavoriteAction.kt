/*
 * Toggles the current track's favorite through the panel, passing it the active controller; with
 * no controller the click does nothing.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.media.session.MediaController

private class ControlPageFavoriteAction(
    private val activeController: MediaController?,
    private val panel: NotificationPopupMusicPanel
) : () -> Unit {
    override fun invoke() {
        activeController?.let(panel::toggleCurrentTrackFavorite)
    }
}
