/*
 * Zero-argument callback that always reports true to onUseImportedFrameChange.
 */
package com.obvimex.box.feature.wallpaper.ui

internal class ScreenshotModeUseImportedFrameOn(
    private val onUseImportedFrameChange: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onUseImportedFrameChange(true)
    }
}
