/*
 * Serves as a no-argument click handler that starts silent camera color sampling when the CAMERA
 * permission is already granted, and otherwise asks for it through the supplied launcher. All
 * sampling state lives in the MutableState holders passed in, which are handed to sampleSilently;
 * the class keeps no state of its own.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.permission.PermissionUtils
import com.obvimex.box.feature.colorpicker.IcyColorPickResult
import kotlinx.coroutines.CoroutineScope

internal class ColorPickerCameraPermissionAction(
    private val context: Context,
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val coroutineScope: CoroutineScope,
    private val sampling: MutableState<Boolean>,
    private val statusMessage: MutableState<String>,
    private val lifecycleOwner: LifecycleOwner,
    private val previewBitmap: MutableState<Bitmap?>,
    private val result: MutableState<IcyColorPickResult>,
    private val prefs: SharedPreferencesManager,
) : () -> Unit {
    override fun invoke() {
        // The permission is checked on each invocation rather than once at construction, so a
        // grant or revoke between taps is picked up.
        if (PermissionUtils.checkPermissionGranted(
                context,
                Manifest.permission.CAMERA,
            )
        ) {
            coroutineScope.sampleSilently(
                sampling = sampling,
                statusMessage = statusMessage,
                context = context,
                lifecycleOwner = lifecycleOwner,
                previewBitmap = previewBitmap,
                result = result,
                prefs = prefs,
            )
        } else {
            // This branch only requests the permission; no sampling happens in this call.
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }
}
