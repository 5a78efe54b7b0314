package com.obvimex.box.feature.nfc.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

private class LaunchWallpaperPicker(
    private val wallpaperPicker: ManagedActivityResultLauncher<String, Uri?>
) : () -> Unit {
    override fun invoke() {
        wallpaperPicker.launch("image/*")
    }
}
