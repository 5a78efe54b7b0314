/*
 * Opens the profile editor for one bonded device as a no-argument callback. It chooses between two
 * setup functions by whether a stored profile was supplied for the device. Both functions receive
 * the same editor state holders and the helper message, while the repository, the device and the
 * import flags go only to the path without a profile. The action itself only routes the call and
 * holds no logic of its own.
 */
package com.obvimex.box.feature.bluetooth.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obvimex.box.feature.bluetooth.data.model.BluetoothPopupProfile
import com.obvimex.box.feature.bluetooth.data.repository.BluetoothPopupRepository

private class OpenDeviceEditorAction(
    private val existing: BluetoothPopupProfile?,
    private val device: BondedDeviceUi,
    private val repository: BluetoothPopupRepository,
    private val context: Context,
    private val isEditorVisible: MutableState<Boolean>,
    private val editingProfileId: MutableState<String?>,
    private val editingDeviceAddress: MutableState<String>,
    private val editingDeviceName: MutableState<String>,
    private val editingTitle: MutableState<String>,
    private val editingImageUri: MutableState<String>,
    private val editingWallpaperUri: MutableState<String>,
    private val helperMessage: MutableState<String?>,
    private val isImportingImage: MutableState<Boolean>,
    private val isImportingWallpaper: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Copying into a local gives a value that the null check below smart-casts for the else
        // branch.
        val profile = existing
        // With no existing profile, the device itself is passed along with the repository and both
        // import flags, none of which the other path receives.
        if (profile == null) {
            openEditorForDevice(
                repository = repository,
                context = context,
                isEditorVisible = isEditorVisible,
                editingProfileId = editingProfileId,
                editingDeviceAddress = editingDeviceAddress,
                editingDeviceName = editingDeviceName,
                editingTitle = editingTitle,
                editingImageUri = editingImageUri,
                editingWallpaperUri = editingWallpaperUri,
                helperMessage = helperMessage,
                isImportingImage = isImportingImage,
                isImportingWallpaper = isImportingWallpaper,
                device = device,
            )
        } else {
            // With an existing profile, the profile takes the place of the device and repository,
            // and the import flags are not passed.
            openEditor(
                context = context,
                isEditorVisible = isEditorVisible,
                editingProfileId = editingProfileId,
                editingDeviceAddress = editingDeviceAddress,
                editingDeviceName = editingDeviceName,
                editingTitle = editingTitle,
                editingImageUri = editingImageUri,
                editingWallpaperUri = editingWallpaperUri,
                helperMessage = helperMessage,
                existing = profile,
            )
        }
    }
}
