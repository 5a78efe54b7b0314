/*
 * Wraps the haptic tester's play step as a reusable no-argument callback. It holds the context,
 * the preferences manager and the Compose states for waveform ID, power, duration, tester state
 * and status message. Each call forwards all of them, unchanged, to playHapticTester.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.feature.haptictester.IcyHapticTesterState

internal class HapticTesterPlayAction(
    private val context: Context,
    private val prefs: SharedPreferencesManager,
    private val waveformIdState: MutableState<String>,
    private val powerState: MutableState<Float>,
    private val durationState: MutableState<Float>,
    private val testerState: MutableState<IcyHapticTesterState>,
    private val statusMessageState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        playHapticTester(context, prefs, waveformIdState, powerState, durationState, testerState, statusMessageState)
    }
}
