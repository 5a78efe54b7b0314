/*
 * Imports a chosen popup image through the shared importEditorMedia routine, storing it under
 * popup_images with the popup_image base name. Busy changes go to isImportingImage, and the stored
 * URI is written into editingImageUri.
 */
package com.obvimex.box.feature.nfc.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.obvimex.box.R

internal suspend fun importPopupImage(
    uri: Uri,
    context: Context,
    isImportingImage: MutableState<Boolean>,
    editingImageUri: MutableState<String?>,
    helperMessage: MutableState<String?>,
) {
    // The failure text comes from resources before the import starts, while the success text below
    // is a fixed literal.
    val importFailedMessage = context.getString(R.string.nfc_popup_image_import_failed)
    importEditorMedia(
        context = context,
        helperMessage = helperMessage,
        uri = uri,
        targetDir = "popup_images",
        baseName = "popup_image",
        onBusy = { isImportingImage.value = it },
        onSuccess = { storedUri -> editingImageUri.value = storedUri },
        failMessage = importFailedMessage,
        successMessage = "前置图片导入完成，可以继续配置",
    )
}
