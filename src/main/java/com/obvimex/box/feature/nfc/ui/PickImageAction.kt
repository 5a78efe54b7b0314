/*
 * Turns an image picker launcher into a no-argument callback for the popup image.
 */
package com.obvimex.box.feature.nfc.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

/**
 * Launches the popup image picker.
 */
private class PickImageAction(
    private val imagePicker: ManagedActivityResultLauncher<String, Uri?>
) : () -> Unit {
    override fun invoke() {
        imagePicker.launch("image/*")
    }
}
