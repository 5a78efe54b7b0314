/*
 * Selects a waveform by writing its id into the shared waveform state, then saves through
 * hapticTesterSave with the preferences, power, duration and tester states.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.feature.haptictester.IcyHapticTesterState

internal class HapticTesterSelectAction(
    private val id: String,
    private val waveformId: MutableState<String>,
    private val prefs: SharedPreferencesManager,
    private val context: Context,
    private val power: MutableState<Float>,
    private val duration: MutableState<Float>,
    private val testerState: MutableState<IcyHapticTesterState>
) : () -> Unit {
    override fun invoke() {
        setHapticTesterWaveformId(waveformId, id)
        // This runs after the id is written, so hapticTesterSave receives a waveform state that
        // already holds the newly selected id.
        hapticTesterSave(prefs, context, waveformId, power, duration, testerState)
    }
}
