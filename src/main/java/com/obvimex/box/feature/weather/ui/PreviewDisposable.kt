/*
 * Cleans up after a preview effect by stopping the stored video view's playback. It then clears
 * the shared reference so no one can reach that view afterwards.
 */
package com.obvimex.box.feature.weather.ui

import android.widget.VideoView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class PreviewDisposable(
    private val videoView: MutableState<VideoView?>,
) : DisposableEffectResult {
    override fun dispose() {
        videoView.value?.stopPlayback()
        videoView.value = null
    }
}
