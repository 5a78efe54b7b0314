package com.obvimex.box.feature.wallpaper.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.feature.haptictester.IcyHapticTesterState

/**
 * Callable wrapper that passes the captured states to saveHapticTesterConfig, so one instance can
 * serve as a no-argument click handler.
 */
internal class HapticTesterSaveAction(
    private val prefs: SharedPreferencesManager,
    private val context: Context,
    private val waveformIdState: MutableState<String>,
    private val powerState: MutableState<Float>,
    private val durationState: MutableState<Float>,
    private val testerState: MutableState<IcyHapticTesterState>,
) : () -> Unit {
    override fun invoke() {
        saveHapticTesterConfig(prefs, context, waveformIdState, powerState, durationState, testerState)
    }
}
