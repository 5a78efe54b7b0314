/*
 * Launches the export launcher with a suggested .wav file name that carries the current local time
 * as a timestamp.
 */
package com.obvimex.box.feature.binaural

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

import java.time.LocalDateTime

internal class ExportFileNameAction(
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    override fun invoke() {
        val timestamp = LocalDateTime.now().format(FILE_TIME_FORMAT)
        exportLauncher.launch("冰云双耳听_$timestamp.wav")
    }
}
