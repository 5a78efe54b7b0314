/*
 * Stops playback when the state says it is playing. Otherwise, it shows a preparing message and
 * starts playback in the given scope.
 */
package com.obvimex.box.feature.binaural

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PlaybackToggleAction(
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val playback: State<IcyBinauralPlaybackState>,
    private val statusMessage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (playback.value.playing) {
            IcyBinauralPlayer.stop(context)
        } else {
            // Set before launching so the message shows while playback is prepared.
            // PlayStatusUpdater overwrites it only on failure.
            statusMessage.value = "正在准备左右声道..."
            coroutineScope.launch {
                PlayStatusUpdater(context, statusMessage).invoke()
            }
        }
    }
}
