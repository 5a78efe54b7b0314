package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.ui.geometry.Offset

/**
 * Adapts a no-argument click callback into an Offset-taking handler, so the tap position is
 * ignored.
 */
internal class RowClickHandler(
    private val onClick: () -> Unit,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        onClick()
    }
}
