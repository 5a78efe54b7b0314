/*
 * Adapts a no-argument callback into an Offset-taking handler, so the tap position is ignored.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.ui.geometry.Offset

internal class FavoriteToggleHandler(
    private val onFavoriteToggle: () -> Unit,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        onFavoriteToggle()
    }
}
