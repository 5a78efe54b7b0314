/*
 * Handles a one-shot MediaBrowser connection used to resume playback in a given package. On
 * connect it builds a controller from the browser's session token, registers it with the panel,
 * sends play and refreshes the panel's active controller. Every callback then disconnects the
 * browser and clears the panel's resume reference if it still points at that browser.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.media.browse.MediaBrowser
import android.media.session.MediaController
import android.util.Log

import kotlin.jvm.internal.Ref

private class MediaResumeConnectionCallback(
    private val browserRef: Ref.ObjectRef<MediaBrowser>,
    private val panel: NotificationPopupMusicPanel,
    private val packageName: String
) : MediaBrowser.ConnectionCallback() {

    override fun onConnected() {
        // Falls back to the panel's stored browser when the ref element is null; with neither,
        // nothing runs and nothing is disconnected.
        val browser = browserRef.element ?: panel.mediaResumeBrowser ?: return
        runCatching {
            val mediaController = MediaController(panel.context, browser.sessionToken)
            panel.rememberMediaController(mediaController)
            mediaController.transportControls.play()
            panel.updateActiveMediaController(panel.fetchActiveMediaControllers())
        }.onFailure { throwable ->
            Log.w("NotificationPopupMusicPanel", "Unable to resume media browser service for $packageName", throwable)
        }
        runCatching { browser.disconnect() }
        // The identity check stops a newer resume browser, stored in the meantime, from being
        // cleared by this older callback.
        if (panel.mediaResumeBrowser === browser) {
            panel.mediaResumeBrowser = null
        }
    }

    override fun onConnectionSuspended() {
        val browser = browserRef.element ?: return
        runCatching { browser.disconnect() }
        if (panel.mediaResumeBrowser === browser) {
            panel.mediaResumeBrowser = null
        }
    }

    override fun onConnectionFailed() {
        val browser = browserRef.element ?: return
        runCatching { browser.disconnect() }
        if (panel.mediaResumeBrowser === browser) {
            panel.mediaResumeBrowser = null
        }
    }
}
