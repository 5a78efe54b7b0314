/*
 * Launches the frame picker with an input array that lists PNG first and also accepts any image
 * type.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class OpenFramePickerAction(
    private val framePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
) : () -> Unit {
    override fun invoke() {
        framePicker.launch(arrayOf("image/png", "image/*"))
    }
}
