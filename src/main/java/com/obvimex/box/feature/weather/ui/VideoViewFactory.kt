/*
 * Builds a video view for one URI and stores it in shared state so cleanup can stop it later. The
 * URI string is saved as the view's tag so the updater can compare against it.
 */
package com.obvimex.box.feature.weather.ui

import android.content.Context
import android.net.Uri
import android.widget.VideoView

import androidx.compose.runtime.MutableState

internal class VideoViewFactory(
    private val videoUri: Uri,
    private val videoView: MutableState<VideoView?>,
) : (Context) -> VideoView {
    override fun invoke(context: Context): VideoView {
        return VideoView(context).apply {
            videoView.value = this
            tag = videoUri.toString()
            setVideoURI(videoUri)
            // Playback starts only after the video is prepared, and it loops until stopped.
            setOnPreparedListener { player ->
                player.isLooping = true
                start()
            }
        }
    }
}
