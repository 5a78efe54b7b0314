/*
 * Deletes one stored popup profile as a no-argument callback, refreshes the shared profile list,
 * and sets a confirmation message only when the delete succeeds.
 */
package com.obvimex.box.feature.bluetooth.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obvimex.box.R
import com.obvimex.box.feature.bluetooth.data.model.BluetoothPopupProfile
import com.obvimex.box.feature.bluetooth.data.repository.BluetoothPopupRepository

internal class DeleteProfileAction(
    private val repository: BluetoothPopupRepository,
    private val existing: BluetoothPopupProfile,
    private val context: Context,
    private val profiles: MutableState<List<BluetoothPopupProfile>>,
    private val helperMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val deleted = repository.deleteProfile(existing.id)
        // The list is reloaded even if deletion returned false, so it mirrors the repository; only
        // a true result shows the confirmation.
        profiles.value = repository.getAllProfiles()
        if (!deleted) return
        helperMessage.value = context.getString(R.string.bluetooth_popup_deleted)
    }
}
