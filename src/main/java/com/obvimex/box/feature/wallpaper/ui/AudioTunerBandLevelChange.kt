/*
 * Turns a level change for one audio tuner band into a tuner update. invoke passes band.index and
 * the new level to IcyAudioTuner.setBandLevel and hands the returned state to
 * refreshAudioTunerState. For example, a level of 3 on the band with index 2 becomes
 * setBandLevel(context, 2, 3).
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.obvimex.box.feature.tuner.IcyAudioTuner
import com.obvimex.box.feature.tuner.IcyAudioTunerBand
import com.obvimex.box.feature.tuner.IcyAudioTunerState

internal class AudioTunerBandLevelChange(
    private val context: Context,
    private val band: IcyAudioTunerBand,
    private val tunerState: MutableState<IcyAudioTunerState>,
) : (Int) -> Unit {

    override fun invoke(level: Int) {
        refreshAudioTunerState(
            context = context,
            tunerState = tunerState,
            state = IcyAudioTuner.setBandLevel(context, band.index, level),
        )
    }
}
