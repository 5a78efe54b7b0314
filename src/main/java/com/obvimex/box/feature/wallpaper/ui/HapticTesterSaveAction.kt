package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.feature.haptictester.IcyHapticTesterState

/**
 * Callable wrapper that passes the captured states to hapticTesterSave, so one instance can
 * serve as a no-argument click handler.
 */
internal class HapticTesterSaveAction(
    private val prefs: SharedPreferencesManager,
    private val context: Context,
    private val waveformId: MutableState<String>,
    private val power: MutableState<Float>,
    private val duration: MutableState<Float>,
    private val testerState: MutableState<IcyHapticTesterState>
) : () -> Unit {
    override fun invoke() {
        // This saves whatever waveform, power and duration the states hold at click time,
        // including any slider changes not yet saved.
        hapticTesterSave(prefs, context, waveformId, power, duration, testerState)
    }
}
