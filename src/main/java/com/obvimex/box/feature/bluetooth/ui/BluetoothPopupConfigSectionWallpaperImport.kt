/*
 * Imports a picked wallpaper Uri for the Bluetooth popup configuration. It hands the work to the
 * shared editor-media importer and supplies the wallpaper's own folder, file-name prefix and
 * messages.
 */
package com.obvimex.box.feature.bluetooth.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.obvimex.box.R

private suspend fun importWallpaper(
    uri: Uri,
    context: Context,
    isImportingWallpaper: MutableState<Boolean>,
    editingWallpaperUri: MutableState<String>,
    helperMessage: MutableState<String>
) {
    // The two lambdas write straight into the caller's Compose state. setImporting drives the busy
    // flag, and onImported stores the imported value in editingWallpaperUri.
    importEditorMedia(
        context = context,
        helperMessage = helperMessage,
        uri = uri,
        targetDirectoryName = "bluetooth_popup_wallpapers",
        fileNamePrefix = "bluetooth_popup_wallpaper",
        setImporting = { isImportingWallpaper.value = it },
        onImported = { editingWallpaperUri.value = it },
        importFailureText = context.getString(R.string.bluetooth_popup_wallpaper_import_failed),
        importSuccessText = "对应壁纸导入完成，可以继续配置",
    )
}
