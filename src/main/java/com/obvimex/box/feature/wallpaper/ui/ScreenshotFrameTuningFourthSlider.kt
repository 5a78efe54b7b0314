package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.MutableState
import com.obvimex.box.feature.screenshot.PhoneFrameScreenTuning

/**
 * Copies from tuning.value at call time, so only heightScale changes and other fields keep
 * their latest values.
 */
internal class ScreenshotFrameTuningFourthSlider(
    private val tuning: MutableState<PhoneFrameScreenTuning>,
    private val onTuningPreview: (PhoneFrameScreenTuning) -> Unit,
    private val onTuningCommit: (PhoneFrameScreenTuning) -> Unit,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        // No commit flag here; ScreenshotFrameTuningFourthSliderCommit commits the final value.
        updateScreenshotFrameTuning(
            onTuningPreview,
            onTuningCommit,
            tuning,
            tuning.value.copy(heightScale = value),
        )
    }
}
