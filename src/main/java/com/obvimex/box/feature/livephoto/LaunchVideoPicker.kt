/*
 * Opens the system photo picker, limited to videos.
 */
package com.obvimex.box.feature.livephoto

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

internal class LaunchVideoPicker(
    private val videoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) : () -> Unit {
    override fun invoke() {
        // The picked video Uri, or null if the user cancels, goes to the result callback the
        // launcher was created with.
        videoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
    }
}
