/*
 * Clears the profile editor as a no-argument callback by handing every editor state holder,
 * including visibility and both import flags, to resetEditor. The holders themselves are passed
 * rather than their current values.
 */
package com.obvimex.box.feature.bluetooth.ui

import androidx.compose.runtime.MutableState

private class ResetEditorAction(
    private val isEditorVisible: MutableState<Boolean>,
    private val editingProfileId: MutableState<String?>,
    private val editingDeviceAddress: MutableState<String>,
    private val editingDeviceName: MutableState<String>,
    private val editingTitle: MutableState<String>,
    private val editingImageUri: MutableState<String>,
    private val editingWallpaperUri: MutableState<String>,
    private val isImportingImage: MutableState<Boolean>,
    private val isImportingWallpaper: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The helper message and the profile list are not among the holders passed, so this action
     * gives resetEditor no way to alter them.
     */
    override fun invoke() {
        resetEditor(
            isEditorVisible = isEditorVisible,
            editingProfileId = editingProfileId,
            editingDeviceAddress = editingDeviceAddress,
            editingDeviceName = editingDeviceName,
            editingTitle = editingTitle,
            editingImageUri = editingImageUri,
            editingWallpaperUri = editingWallpaperUri,
            isImportingImage = isImportingImage,
            isImportingWallpaper = isImportingWallpaper,
        )
    }
}
