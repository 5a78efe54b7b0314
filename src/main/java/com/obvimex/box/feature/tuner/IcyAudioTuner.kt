/*
 * Keeps one shared Equalizer on the global output session in step with two preferences: an enabled
 * flag and a JSON map from band index to gain in millibels. Each public method is synchronized and
 * changes preferences first. Then apply writes the saved gains into the effect and enables it, or
 * release tears the effect down. readState creates the effect lazily to query its range and bands,
 * so when the tuner is off the effect is created only for that read and released right after.
 */
package com.obvimex.box.feature.tuner

import android.content.Context
import android.media.audiofx.Equalizer
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.common.audioTunerBandGainsJson
import com.obvimex.box.core.common.isAudioTunerEnabled
import java.lang.reflect.Type

/**
 * Applies the saved equalizer band gains to the global audio output.
 */
object IcyAudioTuner {

    private const val TAG = "IcyAudioTuner"

    /**
     * 全局音频输出的 session。
     */
    private const val GLOBAL_AUDIO_SESSION_ID = 0

    private val gson = Gson()
    /**
     * Gson needs this type to rebuild the map; JSON object keys are strings, so band indices are
     * stored as text.
     */
    private val gainMapType: Type = object : TypeToken<Map<String, Int>>() {}.type

    @Volatile
    private var equalizer: Equalizer? = null

    @Synchronized
    fun applySavedSettings(context: Context): IcyAudioTunerState {
        val enabled = SharedPreferencesManager.getInstance(context).isAudioTunerEnabled
        return if (enabled) apply(context) else {
            release()
            // readState creates an effect to query the bands, so it is released again after the
            // read and no effect stays on the output.
            readState(context).also { release() }
        }
    }

    @Synchronized
    fun setEnabled(context: Context, enabled: Boolean): IcyAudioTunerState {
        SharedPreferencesManager.getInstance(context).isAudioTunerEnabled = enabled
        return if (enabled) apply(context) else {
            release()
            readState(context).also { release() }
        }
    }

    @Synchronized
    fun setBandLevel(context: Context, bandIndex: Int, levelMb: Int): IcyAudioTunerState {
        val current = readState(context)
        // Clamps to the effect's range, or to -1500..1500 mB when that range is unavailable; with
        // the fallback range, 2000 becomes 1500.
        val level = levelMb.coerceIn(current.minLevelMb, current.maxLevelMb)
        val gains = readSavedGains(context).toMutableMap()
        gains[bandIndex.toString()] = level
        saveGains(context, gains)
        // Editing a band also switches the tuner on, so applySavedSettings makes the change
        // audible at once.
        SharedPreferencesManager.getInstance(context).isAudioTunerEnabled = true
        return applySavedSettings(context)
    }

    @Synchronized
    fun reset(context: Context): IcyAudioTunerState {
        // Only the gains are cleared; the enabled flag keeps its value. The effect is released
        // first, so the bands read the device's own levels again instead of the ones applied here.
        saveGains(context, emptyMap())
        release()
        return applySavedSettings(context)
    }

    @Synchronized
    fun readState(context: Context): IcyAudioTunerState {
        val preferences = SharedPreferencesManager.getInstance(context)
        val effect = ensureEqualizer()
        if (effect == null) {
            return IcyAudioTunerState(
                enabled = false,
                supported = false,
                minLevelMb = -1500,
                maxLevelMb = 1500,
                bands = emptyList(),
                statusText = "当前设备不支持全局均衡器"
            )
        }

        // bandLevelRange holds the minimum and maximum in millibels; if it cannot be read, ±1500
        // mB (±15 dB) is assumed.
        val range = runCatching { effect.bandLevelRange }.getOrNull()
        val minLevel = range?.getOrNull(0)?.toInt() ?: -1500
        val maxLevel = range?.getOrNull(1)?.toInt() ?: 1500
        val savedGains = readSavedGains(context)
        val bands = runCatching {
            (0 until effect.numberOfBands.toInt()).map { band ->
                val bandIndex = band.toShort()
                // getCenterFreq reports milliHertz, so 60000 becomes 60 Hz.
                val centerHz = effect.getCenterFreq(bandIndex) / 1000
                // A saved gain overrides the effect's current level, and either value is clamped
                // to the range.
                val levelMb = savedGains[band.toString()] ?: effect.getBandLevel(bandIndex).toInt()
                IcyAudioTunerBand(
                    index = band,
                    centerFrequencyHz = centerHz.coerceAtLeast(0),
                    levelMb = levelMb.coerceIn(minLevel, maxLevel)
                )
            }
        }.onFailure { error ->
            Log.w(TAG, "Unable to read equalizer bands", error)
        }.getOrDefault(emptyList())
        // An effect with no readable bands is reported as unsupported, the same as having no
        // effect.
        val supported = bands.isNotEmpty()
        return IcyAudioTunerState(
            enabled = preferences.isAudioTunerEnabled,
            supported = supported,
            minLevelMb = minLevel,
            maxLevelMb = maxLevel,
            bands = bands,
            statusText = when {
                !supported -> "当前设备不支持全局均衡器"
                preferences.isAudioTunerEnabled -> "已应用到全局音频输出"
                else -> "已关闭，频段设置已保留"
            }
        )
    }

    private fun apply(context: Context): IcyAudioTunerState {
        val preferences = SharedPreferencesManager.getInstance(context)
        val effect = ensureEqualizer()
        if (effect == null) {
            // Clearing the flag makes later reads report the tuner as off.
            preferences.isAudioTunerEnabled = false
            return readState(context)
        }

        val state = readState(context)
        val savedGains = readSavedGains(context)
        // Levels are set before the effect is enabled. Any failure clears the flag and drops the
        // effect, so the closing readState reports the tuner as off.
        runCatching {
            state.bands.forEach { band ->
                val levelMb = savedGains[band.index.toString()] ?: band.levelMb
                effect.setBandLevel(
                    band.index.toShort(),
                    levelMb.coerceIn(state.minLevelMb, state.maxLevelMb).toShort()
                )
            }
            effect.enabled = true
        }.onFailure { error ->
            Log.w(TAG, "Unable to apply equalizer settings", error)
            preferences.isAudioTunerEnabled = false
            release()
        }
        return readState(context)
    }

    private fun ensureEqualizer(): Equalizer? {
        equalizer?.let { return it }
        return runCatching {
            // Priority 0 on session 0. The effect is created disabled, so reading state leaves the
            // audio unchanged until apply enables it.
            Equalizer(0, GLOBAL_AUDIO_SESSION_ID).apply {
                enabled = false
            }
        }.onFailure { error ->
            Log.w(TAG, "Global equalizer is not available", error)
        }.getOrNull()?.also { equalizer = it }
    }

    private fun release() {
        equalizer?.run {
            // The two steps are guarded separately, so a failed disable still lets release run;
            // the field is cleared either way.
            runCatching { enabled = false }
            runCatching { release() }
        }
        equalizer = null
    }

    private fun readSavedGains(context: Context): Map<String, Int> {
        val json = SharedPreferencesManager.getInstance(context).audioTunerBandGainsJson
        // Null or malformed JSON yields an empty map, and every band then falls back to the device
        // level.
        return runCatching { gson.fromJson<Map<String, Int>>(json, gainMapType) }
            .getOrNull()
            .orEmpty()
    }

    private fun saveGains(context: Context, gains: Map<String, Int>) {
        SharedPreferencesManager.getInstance(context).audioTunerBandGainsJson = gson.toJson(gains)
    }
}
