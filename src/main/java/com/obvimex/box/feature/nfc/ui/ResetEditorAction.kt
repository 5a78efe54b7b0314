/*
 * Two callbacks pass editor state holders to resetEditor overloads. The popup version covers the
 * id, tag content, title, image, wallpaper and both import flags. The wallpaper version covers
 * only the id, tag content, wallpaper and its import flag.
 */
package com.obvimex.box.feature.nfc.ui

import androidx.compose.runtime.MutableState

/**
 * Resets the popup editor to its empty state.
 */
private class ResetEditorAction(
    private val editingProfileId: MutableState<String?>,
    private val editingTagContent: MutableState<String>,
    private val editingTitle: MutableState<String>,
    private val editingImageUri: MutableState<String?>,
    private val editingWallpaperUri: MutableState<String?>,
    private val isImportingImage: MutableState<Boolean>,
    private val isImportingWallpaper: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Passes all seven states, including both import flags, so an import that is still running
        // is reset together with the fields.
        resetEditor(
            editingProfileId = editingProfileId,
            editingTagContent = editingTagContent,
            editingTitle = editingTitle,
            editingImageUri = editingImageUri,
            editingWallpaperUri = editingWallpaperUri,
            isImportingImage = isImportingImage,
            isImportingWallpaper = isImportingWallpaper
        )
    }
}

/**
 * Holds only the four states the wallpaper editor uses. Its call matches the resetEditor overload
 * whose named parameters are exactly these four.
 */
private class NfcWallpaperResetEditorAction(
    private val editingProfileId: MutableState<String?>,
    private val editingTagContent: MutableState<String>,
    private val editingWallpaperUri: MutableState<String?>,
    private val isImportingWallpaper: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        resetEditor(
            editingProfileId = editingProfileId,
            editingTagContent = editingTagContent,
            editingWallpaperUri = editingWallpaperUri,
            isImportingWallpaper = isImportingWallpaper
        )
    }
}
