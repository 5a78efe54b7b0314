package com.obvimex.box.feature.weather.ui

import android.net.Uri
import android.widget.VideoView

internal class VideoViewUpdater(
    private val videoUri: Uri,
) : (VideoView) -> Unit {
    override fun invoke(view: VideoView) {
        val value = videoUri
        // Only a changed URI reloads the source; otherwise a stopped view just resumes.
        if (view.tag != value.toString()) {
            view.tag = value.toString()
            view.setVideoURI(value)
        }
        if (!view.isPlaying) {
            view.start()
        }
    }
}
