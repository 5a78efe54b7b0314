package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.common.hapticTesterDuration
import com.obvimex.box.core.common.hapticTesterPower
import com.obvimex.box.core.common.hapticTesterWaveform
import com.obvimex.box.core.ui.component.AppFilledButton
import com.obvimex.box.core.ui.component.InfoCard
import com.obvimex.box.feature.haptictester.IcyHapticTester
import com.obvimex.box.feature.haptictester.IcyHapticTesterState

/**
 * 震感测试页：选波形（选中即保存）、强度 1..100 %、时长 20..1500 ms，保存 / 播放 / 停止。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun HapticTesterConfigSection() {
    val context = LocalContext.current
    val prefs = remember { SharedPreferencesManager.getInstance(context) }
    val testerState = remember { mutableStateOf(IcyHapticTester.state(context)) }
    val waveformId = remember { mutableStateOf(testerState.value.waveformId) }
    val power = remember { mutableStateOf(testerState.value.powerPercent.toFloat()) }
    val duration = remember { mutableStateOf(testerState.value.durationMs.toFloat()) }
    val statusMessage = remember { mutableStateOf("") }

    InfoCard("手机马达", statusMessage.value.ifBlank { testerState.value.statusText })
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        IcyHapticTester.waveforms.forEach { (id, label) ->
            FilterChip(
                selected = waveformId.value == id,
                onClick = HapticTesterSelectAction(id, waveformId, prefs, context, power, duration, testerState),
                label = { Text(label) },
            )
        }
    }
    Text("强度 ${power.value.roundToInt()}%", color = AppSecondaryTextColor, style = MaterialTheme.typography.bodyMedium)
    Slider(
        value = power.value,
        onValueChange = HapticTesterPowerChange(power),
        valueRange = 1f..100f,
        modifier = Modifier.fillMaxWidth(),
    )
    Text("时长 ${duration.value.roundToInt()} ms", color = AppSecondaryTextColor, style = MaterialTheme.typography.bodyMedium)
    Slider(
        value = duration.value,
        onValueChange = HapticTesterDurationChange(duration),
        valueRange = 20f..1500f,
        modifier = Modifier.fillMaxWidth(),
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        AppFilledButton("保存", HapticTesterSaveAction(prefs, context, waveformId, power, duration, testerState), Modifier.weight(1f))
        AppFilledButton(
            "播放",
            HapticTesterPlayAction(context, prefs, waveformId, power, duration, testerState, statusMessage),
            Modifier.weight(1f),
            testerState.value.supported,
        )
        AppFilledButton("停止", HapticTesterStopAction(context, statusMessage), Modifier.weight(1f))
    }
}

internal fun setHapticTesterWaveformId(waveformId: MutableState<String>, id: String) {
    waveformId.value = id
}

internal fun setHapticTesterPower(power: MutableState<Float>, value: Float) {
    power.value = value
}

internal fun setHapticTesterDuration(duration: MutableState<Float>, value: Float) {
    duration.value = value
}

internal fun setHapticStatusMessage(statusMessage: MutableState<String>, message: String) {
    statusMessage.value = message
}

/**
 * Saves the waveform, power and duration the states hold and re-reads the tester state, which
 * clamps them to the supported ranges.
 */
internal fun hapticTesterSave(
    prefs: SharedPreferencesManager,
    context: Context,
    waveformId: MutableState<String>,
    power: MutableState<Float>,
    duration: MutableState<Float>,
    testerState: MutableState<IcyHapticTesterState>,
) {
    prefs.hapticTesterWaveform = waveformId.value
    prefs.hapticTesterPower = power.value.roundToInt()
    prefs.hapticTesterDuration = duration.value.roundToInt()
    testerState.value = IcyHapticTester.state(context)
}

/**
 * Saves first, so what plays is what is stored, then plays it and reports the outcome.
 */
internal fun playHapticTester(
    context: Context,
    prefs: SharedPreferencesManager,
    waveformId: MutableState<String>,
    power: MutableState<Float>,
    duration: MutableState<Float>,
    testerState: MutableState<IcyHapticTesterState>,
    statusMessage: MutableState<String>,
) {
    hapticTesterSave(prefs, context, waveformId, power, duration, testerState)
    val current = testerState.value
    val played = IcyHapticTester.play(context, current.waveformId, current.powerPercent, current.durationMs)
    setHapticStatusMessage(
        statusMessage,
        if (played) "正在播放：${IcyHapticTester.waveformLabel(current.waveformId)}" else "播放失败：${current.statusText}",
    )
}
