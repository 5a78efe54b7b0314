/*
 * Copies a picked image into app storage through LocalMediaImporter and, when that yields a
 * reference, stores it as the device panel's draft image. A shared importing flag stays raised for
 * the whole suspend call.
 */
package com.obvimex.box.feature.notificationpopup.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.obvimex.box.core.media.LocalMediaImporter

internal class DevicePanelImagePicker(
    private val context: Context,
    private val uri: Uri,
    private val isImportingDevicePanelImage: MutableState<Boolean>,
    private val devicePanelDraftImageUri: MutableState<String?>,
) {
    suspend operator fun invoke() {
        isImportingDevicePanelImage.value = true
        try {
            val importedUri = LocalMediaImporter.importToAppStorage(
                context,
                uri,
                "notification_popup_device_panel_images",
                "device_panel_image",
            )
            // A null or blank result leaves the previous draft image in place.
            if (!importedUri.isNullOrBlank()) {
                devicePanelDraftImageUri.value = importedUri
            }
        } finally {
            isImportingDevicePanelImage.value = false
        }
    }
}
