/*
 * Renders a full-width button that calls the supplied clear callback when tapped, styled with a
 * fixed light container color and black text.
 */
package com.obvimex.box.feature.notificationpopup.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

// 重置按钮
internal class ClearButtonItem(
    private val onClear: () -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The click goes straight to onClear, and this item does not itself reset any of the field
        // overrides.
        Button(
            onClick = onClear,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFF3F4F7),
                contentColor = Color.Black,
            ),
        ) {
            Text("清除所有单独设置")
        }
    }
}
