/*
 * Sets the video URI again only when the view's tag differs from the current URI string, so an
 * unchanged video keeps playing. Starts playback if the view is not playing.
 */
package com.obvimex.box.feature.weather.ui

import android.net.Uri
import android.widget.VideoView

internal class VideoViewUpdater(
    private val videoUri: Uri,
) : (VideoView) -> Unit {
    override fun invoke(view: VideoView) {
        if (view.tag != videoUri.toString()) {
            view.tag = videoUri.toString()
            view.setVideoURI(videoUri)
        }
        if (!view.isPlaying) {
            view.start()
        }
    }
}
