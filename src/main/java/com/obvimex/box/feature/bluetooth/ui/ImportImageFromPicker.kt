/*
 * Imports a picked front image by calling importEditorMedia with the image folder, the file prefix
 * and two state setters. The setters write the importing flag and the image URI back into the
 * editor.
 */
package com.obvimex.box.feature.bluetooth.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.obvimex.box.R

internal suspend fun importImageFromPicker(
    uri: Uri?,
    context: Context,
    isImportingImageState: MutableState<Boolean>,
    editingImageUriState: MutableState<String?>,
    helperMessageState: MutableState<String?>,
) {
    // The failure text is read from string resources on each call, while the success text is a
    // fixed literal.
    importEditorMedia(
        uri = uri,
        context = context,
        folder = "bluetooth_popup_images",
        prefix = "bluetooth_popup_image",
        helperMessageState = helperMessageState,
        setImporting = ImportingImageSetter(isImportingImageState),
        setImageUri = EditingImageUriSetter(editingImageUriState),
        failedMessage = context.getString(R.string.bluetooth_popup_image_import_failed),
        successMessage = "前置图片导入完成，可以继续配置",
    )
}
