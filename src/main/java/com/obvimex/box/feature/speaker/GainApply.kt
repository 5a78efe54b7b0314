/*
 * Sends the gain state's value to IcySpeakerController.setGain, reading it on each call, so the
 * latest slider value is applied.
 */
package com.obvimex.box.feature.speaker

import android.content.Context
import androidx.compose.runtime.MutableFloatState

internal class GainApply(
    private val context: Context,
    private val gain: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        IcySpeakerController.setGain(context, gain.floatValue)
    }
}
