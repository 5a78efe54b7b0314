/*
 * Wraps openEditor in a no-argument callback that holds one profile along with the repository,
 * context and editor state holders, so a profile card's onOpen can load that profile into the
 * editor.
 */
package com.obvimex.box.feature.nfc.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obvimex.box.feature.nfc.data.model.NfcPopupProfile
import com.obvimex.box.feature.nfc.data.repository.NfcPopupRepository

/**
 * Opens a profile in the popup editor.
 */
internal class OpenEditorAction(
    private val profile: NfcPopupProfile,
    private val repository: NfcPopupRepository,
    private val context: Context,
    private val helperMessage: MutableState<String?>,
    private val editingProfileId: MutableState<String?>,
    private val editingTagContent: MutableState<String>,
    private val editingTitle: MutableState<String>,
    private val editingImageUri: MutableState<String?>,
    private val editingWallpaperUri: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Forwards every field unchanged by name. Whatever openEditor writes into the editing
        // states and the helper message is what the editor then shows.
        openEditor(
            repository = repository,
            context = context,
            helperMessage = helperMessage,
            editingProfileId = editingProfileId,
            editingTagContent = editingTagContent,
            editingTitle = editingTitle,
            editingImageUri = editingImageUri,
            editingWallpaperUri = editingWallpaperUri,
            profile = profile
        )
    }
}
