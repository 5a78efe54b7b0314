/*
 * Forwards the tuning state's value at invocation time to onTuningCommit, so each call sees
 * whatever the state holds then.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.MutableState
import com.obvimex.box.feature.screenshot.PhoneFrameScreenTuning

internal class ScreenshotFrameTuningThirdSliderCommit(
    private val onTuningCommit: (PhoneFrameScreenTuning) -> Unit,
    private val tuning: MutableState<PhoneFrameScreenTuning>,
) : () -> Unit {
    override fun invoke() {
        onTuningCommit(tuning.value)
    }
}
