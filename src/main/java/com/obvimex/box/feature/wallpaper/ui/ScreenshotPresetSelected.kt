/*
 * Binds one PhoneFramePreset to onFramePresetSelected, giving a no-argument callback that passes
 * that preset on every call.
 */
package com.obvimex.box.feature.wallpaper.ui

import com.obvimex.box.feature.screenshot.PhoneFramePreset

internal class ScreenshotPresetSelected(
    private val onFramePresetSelected: (PhoneFramePreset) -> Unit,
    private val preset: PhoneFramePreset,
) : () -> Unit {
    override fun invoke() {
        onFramePresetSelected(preset)
    }
}
