/*
 * Restores tuning by handing PhoneFrameScreenTuning.Default, both callbacks and the state to
 * updateScreenshotFrameTuning with commit = true, an argument the offset and scale slider handlers
 * leave unset.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.MutableState
import com.obvimex.box.feature.screenshot.PhoneFrameScreenTuning

internal class ScreenshotFrameTuningReset(
    private val onTuningPreview: (PhoneFrameScreenTuning) -> Unit,
    private val onTuningCommit: (PhoneFrameScreenTuning) -> Unit,
    private val tuning: MutableState<PhoneFrameScreenTuning>,
) : () -> Unit {
    override fun invoke() {
        updateScreenshotFrameTuning(
            onTuningPreview,
            onTuningCommit,
            tuning,
            PhoneFrameScreenTuning.Default,
            commit = true,
        )
    }
}
