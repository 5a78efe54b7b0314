package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlin.math.roundToInt

import com.obvimex.box.core.controlpanel.IcyBoxControlPanelRegistrar
import com.obvimex.box.core.ui.component.AppFilledButton
import com.obvimex.box.core.ui.component.InfoCard
import com.obvimex.box.core.ui.component.SettingSwitch
import com.obvimex.box.feature.tuner.IcyAudioTuner
import com.obvimex.box.feature.tuner.IcyAudioTunerState

/**
 * 调音器页：全局均衡器开关、每个频段一个滑块（松手后保存并应用）、重置。
 */
@Composable
internal fun AudioTunerConfigSection() {
    val context = LocalContext.current
    val tunerState = remember { mutableStateOf(IcyAudioTuner.readState(context)) }
    val state = tunerState.value

    InfoCard("全局均衡器", state.statusText)
    SettingSwitch("启用调音器", state.enabled) { enabled ->
        refreshAudioTunerState(context, tunerState, IcyAudioTuner.setEnabled(context, enabled))
    }
    state.bands.forEach { band ->
        // The slider moves locally; the level is saved and applied once on release.
        val level = remember(band.index, band.levelMb) { mutableFloatStateOf(band.levelMb.toFloat()) }
        val onLevel = AudioTunerBandLevelChange(context, band, tunerState)
        Text(
            "${band.frequencyLabel}  %.1f dB".format(level.floatValue / 100f),
            color = AppSecondaryTextColor,
            style = MaterialTheme.typography.bodyMedium,
        )
        Slider(
            value = level.floatValue,
            onValueChange = { level.floatValue = it },
            onValueChangeFinished = { onLevel(level.floatValue.roundToInt()) },
            valueRange = state.minLevelMb.toFloat()..state.maxLevelMb.toFloat(),
            enabled = state.supported,
            modifier = Modifier.fillMaxWidth(),
        )
    }
    AppFilledButton("重置频段", AudioTunerResetAction(context, tunerState), Modifier.fillMaxWidth(), state.supported)
}

/**
 * Publishes the state the tuner returned and re-sends the audio tuner panel with it.
 */
internal fun refreshAudioTunerState(
    context: Context,
    tunerState: MutableState<IcyAudioTunerState>,
    state: IcyAudioTunerState,
) {
    tunerState.value = state
    IcyBoxControlPanelRegistrar.registerOrUpdatePanel(context, "icybox_audio_tuner")
}
