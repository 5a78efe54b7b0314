/*
 * Emits one dropdown item per profile in list order, with a check on the active one and selection
 * on click; an empty list emits nothing.
 */
package com.obvimex.box.feature.remote

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.ProfileMenuItems(
    profiles: List<IcyRemoteProfile>,
    context: Context,
    profileMenuExpanded: MutableState<Boolean>,
    state: MutableState<IcyRemoteState>
) {
    profiles.forEach { profile ->
        DropdownMenuItem(
            text = { ProfileItemText(profile) },
            onClick = { selectProfile(context, profile, profileMenuExpanded, state) },
            trailingIcon = { ActiveProfileCheck(profile, state) }
        )
    }
}
