/*
 * Zero-argument callback that always reports false to onUseImportedFrameChange.
 */
package com.obvimex.box.feature.wallpaper.ui

internal class ScreenshotModeUseImportedFrameOff(
    private val onUseImportedFrameChange: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onUseImportedFrameChange(false)
    }
}
