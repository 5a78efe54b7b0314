/*
 * Turns a picker launcher into a no-argument callback for the wallpaper image.
 */
package com.obvimex.box.feature.nfc.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

/**
 * Launches the wallpaper picker.
 */
private class PickWallpaperAction(
    private val wallpaperPicker: ManagedActivityResultLauncher<String, Uri?>
) : () -> Unit {
    override fun invoke() {
        wallpaperPicker.launch("image/*")
    }
}
