/*
 * Callback that deletes the active custom profile by its id, then refreshes the config section.
 */
package com.obvimex.box.feature.remote

import android.content.Context
import androidx.compose.runtime.MutableState

private class DeleteCustomProfileAction(
    private val context: Context,
    private val state: MutableState<IcyRemoteState>
) : () -> Unit {
    override fun invoke() {
        // The id is read when invoked, not when constructed.
        IcyRemoteControl.deleteCustomProfile(context, state.value.activeProfile.id)
        icyRemoteConfigSectionRefresh(context, state)
    }
}
