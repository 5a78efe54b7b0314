/*
 * Shows a close button that clears the toolbox search, but only while there is a query.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
@Composable
internal fun ToolboxSearchCloseIcon(
    query: String,
    onSearchClose: () -> Unit,
) {
    // An empty or whitespace-only query shows no button at all.
    if (query.isNotBlank()) {
        IconButton(onClick = onSearchClose) {
            // The Chinese text is the icon's accessibility description.
            Icon(Icons.Rounded.Close, "清空搜索")
        }
    }
}
