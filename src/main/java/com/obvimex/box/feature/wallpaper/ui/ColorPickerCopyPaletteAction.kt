/*
 * Click handler for one palette swatch that passes its fixed color to copyColor with a one-based
 * label, so index 0 becomes 色板 1.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.ClipboardManager
import androidx.compose.runtime.MutableState

internal class ColorPickerCopyPaletteAction(
    private val index: Int,
    private val color: Int,
    private val clipboardManager: ClipboardManager,
    private val statusMessage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        clipboardManager.copyColor(statusMessage, "色板 ${index + 1}", color)
    }
}
