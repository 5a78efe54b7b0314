/*
 * Launches the APK picker with MIME types ordered from the APK type to generic binary to any file.
 * The picked Uri, or null, goes to the launcher's registered callback.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

internal class IconPackApkPickerLaunchAction(
    private val iconPackApkPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
) : () -> Unit {
    override fun invoke() {
        iconPackApkPicker.launch(arrayOf("application/vnd.android.package-archive", "application/octet-stream", "*/*"))
    }
}
