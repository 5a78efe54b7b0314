/*
 * Shows a check icon only when the given profile is the state's active profile.
 */
package com.obvimex.box.feature.remote

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ActiveProfileCheck(
    profile: IcyRemoteProfile,
    state: MutableState<IcyRemoteState>
) {
    // Matching is by id alone, so equal ids count as active.
    if (profile.id == state.value.activeProfile.id) {
        Icon(Icons.Default.Check, contentDescription = null)
    }
}
