/*
 * Imports a chosen popup wallpaper through the same importEditorMedia path as popup images, using
 * the popup_wallpapers folder and the popup_wallpaper base name. Busy changes go to
 * isImportingWallpaper, and the stored URI lands in editingWallpaperUri.
 */
package com.obvimex.box.feature.nfc.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.obvimex.box.R

internal suspend fun importPopupWallpaper(
    uri: Uri,
    context: Context,
    isImportingWallpaper: MutableState<Boolean>,
    editingWallpaperUri: MutableState<String?>,
    helperMessage: MutableState<String?>,
) {
    // The failure message is resolved from string resources before the call, while the success
    // message passed alongside is a hardcoded literal.
    val importFailedMessage = context.getString(R.string.nfc_popup_wallpaper_import_failed)
    importEditorMedia(
        context = context,
        helperMessage = helperMessage,
        uri = uri,
        targetDir = "popup_wallpapers",
        baseName = "popup_wallpaper",
        onBusy = { isImportingWallpaper.value = it },
        onSuccess = { storedUri -> editingWallpaperUri.value = storedUri },
        failMessage = importFailedMessage,
        successMessage = "对应壁纸导入完成，可以继续配置",
    )
}
