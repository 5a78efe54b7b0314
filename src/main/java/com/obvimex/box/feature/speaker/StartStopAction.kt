/*
 * Toggles the speaker: stops the service when it is running, or else starts it if RECORD_AUDIO is
 * granted, or else requests that permission.
 */
package com.obvimex.box.feature.speaker

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat

internal class StartStopAction(
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val runtime: State<IcySpeakerRuntimeState>,
    private val statusMessage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The running flag is read at click time, so one instance acts as both start and stop.
        if (runtime.value.running) {
            IcySpeakerService.stop(context)
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            context.startSpeaker(statusMessage)
        } else {
            // Only the permission request is made here; this call starts nothing itself.
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
}
