/*
 * Click handler that passes the beautified color of the current pick result, read at click time,
 * to copyColor with the label 美化色 and the status message state.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.ClipboardManager
import androidx.compose.runtime.MutableState
import com.obvimex.box.feature.colorpicker.IcyColorPickResult

internal class ColorPickerCopyBeautifiedAction(
    private val result: MutableState<IcyColorPickResult>,
    private val clipboardManager: ClipboardManager,
    private val statusMessage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        clipboardManager.copyColor(statusMessage, "美化色", result.value.beautifiedColor)
    }
}
