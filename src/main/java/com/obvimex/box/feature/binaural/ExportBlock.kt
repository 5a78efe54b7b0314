/*
 * Exports the current project once to the chosen URI and turns the outcome into a status message,
 * then clears the exporting flag.
 */
package com.obvimex.box.feature.binaural

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class ExportBlock(
    private val context: Context,
    private val outputUri: Uri,
    private val project: MutableState<IcyBinauralProject>,
    private val coroutineScope: CoroutineScope,
    private val exportProgress: MutableFloatState,
    private val statusMessage: MutableState<String>,
    private val exporting: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // On success, the message shows the duration and sampleRate / 1000f, so 44100 shows as
        // 44.1 kHz. On failure, it shows the error's localized message or a fixed fallback.
        runCatching {
            IcyBinauralAudioExporter.export(
                context,
                project.value,
                outputUri,
                ExportProgressCallback(
                    coroutineScope = coroutineScope,
                    exportProgress = exportProgress,
                ),
            )
        }.onSuccess { result ->
            statusMessage.value =
                "已导出 ${formatDuration(result.durationMillis)}，${result.sampleRate / 1000f} kHz 立体声 WAV"
        }.onFailure { error ->
            statusMessage.value = error.localizedMessage ?: "立体声音频生成失败"
        }
        // Reached after success and failure alike, so the exporting flag is reset either way.
        exporting.value = false
    }
}
