package com.obvimex.box.feature.bluetooth.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

private class WallpaperPickerAction(
    private val wallpaperPicker: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    override fun invoke() {
        // This uses the same filter as the image picker; only the launcher and its result handler
        // differ.
        wallpaperPicker.launch("image/*")
    }
}
