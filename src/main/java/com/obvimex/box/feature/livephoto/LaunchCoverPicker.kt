/*
 * Opens the system photo picker, limited to still images.
 */
package com.obvimex.box.feature.livephoto

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

internal class LaunchCoverPicker(
    private val coverPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) : () -> Unit {
    override fun invoke() {
        // The picked image Uri, or null if the user cancels, goes to the result callback the
        // launcher was created with.
        coverPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
}
