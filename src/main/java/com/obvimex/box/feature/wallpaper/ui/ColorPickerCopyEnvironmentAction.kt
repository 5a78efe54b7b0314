/*
 * Click handler that passes the environment color of the current pick result, read at click time,
 * to copyColor with the label 环境主色 and the status message state.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.ClipboardManager
import androidx.compose.runtime.MutableState
import com.obvimex.box.feature.colorpicker.IcyColorPickResult

internal class ColorPickerCopyEnvironmentAction(
    private val result: MutableState<IcyColorPickResult>,
    private val clipboardManager: ClipboardManager,
    private val statusMessage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        clipboardManager.copyColor(statusMessage, "环境主色", result.value.environmentColor)
    }
}
