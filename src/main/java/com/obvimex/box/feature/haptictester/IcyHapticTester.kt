/*
 * Plays test vibrations on the default vibrator from a waveform id, a power percentage and a
 * duration, and reports what the hardware supports. state reads the saved waveform, power and
 * duration from SharedPreferencesManager, clamps them and wraps them in an IcyHapticTesterState.
 * testCurrent plays those saved values and then rereads state. play clamps its inputs again and
 * passes them to createEffect, which turns power into an amplitude and builds a predefined effect
 * or a multi-step waveform.
 */
package com.obvimex.box.feature.haptictester

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.common.hapticTesterDuration
import com.obvimex.box.core.common.hapticTesterPower
import com.obvimex.box.core.common.hapticTesterWaveform

object IcyHapticTester {
    const val WAVE_CLICK = "click"
    const val WAVE_TICK = "tick"
    const val WAVE_THUD = "thud"
    const val WAVE_RAMP = "ramp"
    const val WAVE_DOUBLE = "double"
    const val WAVE_PULSE_TRAIN = "pulse_train"

    val waveforms = listOf(
        WAVE_CLICK to "短促点击",
        WAVE_THUD to "低频冲击",
        WAVE_TICK to "细腻刻度",
        WAVE_RAMP to "渐强扫描",
        WAVE_DOUBLE to "双击回弹",
        WAVE_PULSE_TRAIN to "连续脉冲",
    )

    fun state(context: Context): IcyHapticTesterState {
        val prefs = SharedPreferencesManager.getInstance(context)
        val vibrator = resolveVibrator(context)
        val supported = vibrator?.hasVibrator() == true
        val amplitudeSupported = vibrator?.hasAmplitudeControl() == true
        // A blank saved id falls back to click; a non-blank unknown id is kept and plays as click
        // in createEffect.
        val waveformId = prefs.hapticTesterWaveform.ifBlank { WAVE_CLICK }
        // Clamped to the same ranges play enforces, so the state never reports power outside
        // 1..100 or duration outside 20..1500 ms.
        val powerPercent = prefs.hapticTesterPower.coerceIn(1, 100)
        val durationMs = prefs.hapticTesterDuration.coerceIn(20, 1500)
        return IcyHapticTesterState(
            supported = supported,
            amplitudeControl = amplitudeSupported,
            waveformId = waveformId,
            powerPercent = powerPercent,
            durationMs = durationMs,
            statusText = when {
                supported && amplitudeSupported -> "支持马达强度控制"
                supported -> "系统未开放强度控制，将使用默认强度"
                else -> "当前设备没有开放可用马达"
            }
        )
    }

    fun testCurrent(context: Context): IcyHapticTesterState {
        val current = state(context)
        play(
            context = context,
            waveformId = current.waveformId,
            powerPercent = current.powerPercent,
            durationMs = current.durationMs
        )
        // State is read again after playing; the Boolean returned by play is not passed on.
        return state(context)
    }

    fun play(context: Context, waveformId: String, powerPercent: Int, durationMs: Int): Boolean {
        val vibrator = resolveVibrator(context) ?: return false
        if (!vibrator.hasVibrator()) return false
        val safePower = powerPercent.coerceIn(1, 100)
        val safeDuration = durationMs.coerceIn(20, 1500)
        // Any exception from building or starting the effect yields false instead of propagating.
        return runCatching {
            vibrator.vibrate(createEffect(waveformId, safePower, safeDuration, vibrator.hasAmplitudeControl()))
            true
        }.getOrDefault(false)
    }

    fun stop(context: Context) {
        resolveVibrator(context)?.cancel()
    }

    fun waveformLabel(waveformId: String): String {
        // Unknown ids get the click label, matching the fallback in createEffect.
        return waveforms.firstOrNull { it.first == waveformId }?.second ?: "短促点击"
    }

    private fun resolveVibrator(context: Context): Vibrator? {
        // getSystemService returns null when the service is unavailable, which callers treat as
        // having no vibrator.
        return context.getSystemService(VibratorManager::class.java)?.defaultVibrator
    }

    private fun createEffect(
        waveformId: String,
        powerPercent: Int,
        durationMs: Int,
        amplitudeSupported: Boolean
    ): VibrationEffect {
        // Without amplitude control the system default amplitude is used.
        val oneShotAmplitude = if (amplitudeSupported) (powerPercent * 255 / 100).coerceIn(1, 255) else DEFAULT_AMPLITUDE
        return when (waveformId) {
            // The one-shot fallback lasts 34% of the duration within 20..160 ms, e.g. 300 ms gives
            // 102.
            WAVE_TICK -> predefinedOrOneShot(VibrationEffect.EFFECT_TICK, (durationMs * 0.34F).toLong().coerceIn(20, 160), oneShotAmplitude)
            // The one-shot fallback lasts 72% of the duration but at least 60 ms, e.g. 300 ms
            // gives 216.
            WAVE_THUD -> predefinedOrOneShot(VibrationEffect.EFFECT_HEAVY_CLICK, (durationMs * 0.72F).toLong().coerceAtLeast(60), oneShotAmplitude)
            WAVE_DOUBLE -> {
                // Two pulses of 24% and 30% of the duration around a fixed 55 ms gap, the second
                // at 74% strength; 300 ms gives 72, 55 and 90 ms. Repeat index -1 plays it once.
                val firstPulse = durationMs * 24L / 100L
                val gap = 55L
                val secondPulse = durationMs * 30L / 100L
                VibrationEffect.createWaveform(
                    longArrayOf(0, firstPulse, gap, secondPulse),
                    intArrayOf(0, oneShotAmplitude, 0, scaledAmplitude(oneShotAmplitude, 0.74F)),
                    -1
                )
            }
            WAVE_PULSE_TRAIN -> {
                // Fixed timings ignore durationMs: four pulses of 42, 52, 62 and 78 ms with rising
                // strength; at amplitude 255 the levels are 122, 173, 219 and 255.
                val timings = longArrayOf(0, 42, 34, 52, 36, 62, 40, 78)
                val amplitudes = intArrayOf(
                    0,
                    scaledAmplitude(oneShotAmplitude, 0.48F),
                    0,
                    scaledAmplitude(oneShotAmplitude, 0.68F),
                    0,
                    scaledAmplitude(oneShotAmplitude, 0.86F),
                    0,
                    oneShotAmplitude
                )
                VibrationEffect.createWaveform(timings, amplitudes, -1)
            }
            WAVE_RAMP -> {
                // Three pulses of 18%, 24% and 32% of the duration with 18 ms pauses, at 32%, 62%
                // and full strength; 500 ms gives 90, 120 and 160 ms.
                val first = durationMs * 18L / 100L
                val second = durationMs * 24L / 100L
                val third = durationMs * 32L / 100L
                VibrationEffect.createWaveform(
                    longArrayOf(0, first, 18, second, 18, third),
                    intArrayOf(
                        0,
                        scaledAmplitude(oneShotAmplitude, 0.32F),
                        0,
                        scaledAmplitude(oneShotAmplitude, 0.62F),
                        0,
                        oneShotAmplitude
                    ),
                    -1
                )
            }
            else -> predefinedOrOneShot(VibrationEffect.EFFECT_CLICK, durationMs.toLong(), oneShotAmplitude)
        }
    }

    // Negative effect ids fall back to a one-shot vibration.
    private fun predefinedOrOneShot(effectId: Int, durationMs: Long, amplitude: Int): VibrationEffect {
        return if (effectId >= 0) {
            VibrationEffect.createPredefined(effectId)
        } else {
            VibrationEffect.createOneShot(durationMs, amplitude)
        }
    }

    private fun scaledAmplitude(amplitude: Int, ratio: Float): Int {
        // Passing DEFAULT_AMPLITUDE through means that, without amplitude control, a waveform
        // holds only 0 and the default level.
        if (amplitude == VibrationEffect.DEFAULT_AMPLITUDE) {
            return VibrationEffect.DEFAULT_AMPLITUDE
        }
        // The floor of 1 stops a scaled pulse from becoming silence, e.g. 2 * 0.32 truncates to 0
        // and becomes 1.
        return (amplitude * ratio).toInt().coerceIn(1, 255)
    }

    private const val DEFAULT_AMPLITUDE = VibrationEffect.DEFAULT_AMPLITUDE
}
