package com.obvimex.box.feature.nfc.ui

import androidx.compose.runtime.MutableState

/**
 * Holds the state objects rather than their values, so resetEditor always acts on the current
 * editor state.
 */
private class ResetEditorAction(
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
