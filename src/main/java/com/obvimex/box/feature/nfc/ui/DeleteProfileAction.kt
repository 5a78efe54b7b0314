package com.obvimex.box.feature.nfc.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obvimex.box.R
import com.obvimex.box.feature.nfc.data.model.NfcPopupProfile
import com.obvimex.box.feature.nfc.data.repository.NfcPopupRepository

/**
 * Deletes a stored profile and refreshes the list.
 */
internal class DeleteProfileAction(
    private val repository: NfcPopupRepository,
    private val profile: NfcPopupProfile,
    private val context: Context,
    private val profiles: MutableState<List<NfcPopupProfile>>,
    private val helperMessage: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The delete runs before the refresh, so after a successful delete the reloaded list no
        // longer contains this profile.
        val deleted = repository.deleteProfile(profile.id)
        refreshProfiles(repository, profiles)
        if (!deleted) return
        // The message uses the tag content of the captured profile, which is still held here after
        // the delete.
        helperMessage.value = context.getString(
            R.string.nfc_popup_deleted,
            profile.tagContent
        )
    }
}
