/*
 * Holds the id, icon, label and danger flag, false by default, for one remote button.
 */
package com.obvimex.box.feature.remote

import androidx.compose.ui.graphics.vector.ImageVector

internal data class RemoteButtonSpec(
    val id: String,
    val icon: ImageVector,
    val label: String,
    val danger: Boolean = false,
)
