package com.obvimex.box.feature.wallpaper.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class GalleryPickerAction(
    private val photoPicker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
) : () -> Unit {
    override fun invoke() {
        // Any image MIME type is accepted, and several URIs may come back.
        photoPicker.launch(arrayOf("image/*"))
    }
}
