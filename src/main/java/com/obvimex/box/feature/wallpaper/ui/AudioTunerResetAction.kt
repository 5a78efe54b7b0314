/*
 * Resets the audio tuner. IcyAudioTuner.reset runs first because it is evaluated as an argument,
 * and the state it returns is then passed to refreshAudioTunerState with the held tunerState.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.obvimex.box.feature.tuner.IcyAudioTuner
import com.obvimex.box.feature.tuner.IcyAudioTunerState

internal class AudioTunerResetAction(
    private val context: Context,
    private val tunerState: MutableState<IcyAudioTunerState>,
) : () -> Unit {

    override fun invoke() {
        refreshAudioTunerState(
            context = context,
            tunerState = tunerState,
            state = IcyAudioTuner.reset(context),
        )
    }
}
