package com.obvimex.box.feature.bluetooth.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

private class ImagePickerAction(
    private val imagePicker: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    override fun invoke() {
        imagePicker.launch("image/*")
    }
}
