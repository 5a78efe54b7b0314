/*
 * Runs one playback start and writes its error, if any, into the shared status message.
 */
package com.obvimex.box.feature.binaural

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PlayStatusUpdater(
    private val context: Context,
    private val statusMessage: MutableState<String>,
) {
    suspend operator fun invoke() {
        // Playback is started off the main thread; only failures are reported.
        val result = withContext(Dispatchers.IO) { PlayInIoBlock(context).invoke() }
        // On success, the status message stays as the caller set it. A failure without a localized
        // message gets a fixed fallback text.
        result.exceptionOrNull()?.let { error ->
            statusMessage.value = error.localizedMessage ?: "播放失败"
        }
    }
}
