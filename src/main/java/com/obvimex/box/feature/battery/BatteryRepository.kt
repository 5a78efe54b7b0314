/*
 * Reads battery state from the sticky battery broadcast and from BatteryManager, derives power
 * from them, and keeps a rolling history of power samples as JSON in shared preferences.
 * readSnapshot is a one-off read with no side effects on stored data. recordSnapshot reads a
 * snapshot, appends a sample only when power is known, trims the list to 60 entries and writes it
 * back. readHistory decodes that list and falls back to an empty list on blank or unreadable JSON.
 */
package com.obvimex.box.feature.battery

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.common.batterySampleHistoryJson

import java.lang.reflect.Type

object BatteryRepository {

    fun readSnapshot(context: Context): BatterySnapshot {
        val appContext = context.applicationContext
        val batteryIntent = runCatching {
            // A null receiver returns the current sticky intent without registering anything, so
            // nothing needs unregistering.
            appContext.registerReceiver(
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            )
        }.getOrNull()
        val batteryManager = appContext.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager

        val rawLevel = batteryIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batteryIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // For example, a level of 37 on a scale of 50 gives 74; a missing level or scale gives -1.
        val levelPercent = if (rawLevel >= 0 && scale > 0) {
            ((rawLevel * 100f) / scale.toFloat()).toInt().coerceIn(0, 100)
        } else {
            -1
        }

        val status = batteryIntent?.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
            ?: BatteryManager.BATTERY_STATUS_UNKNOWN

        // EXTRA_VOLTAGE is in millivolts; a missing or non-positive value is treated as unknown.
        val voltageMv = (batteryIntent?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1) ?: -1)
            .takeIf { it > 0 }
        val voltageVolts = voltageMv?.div(1000f)
        // Long.MIN_VALUE means the property is unsupported and zero is treated as no reading;
        // either way the average current is tried next.
        val currentNow = batteryManager?.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
            ?.takeIf { it != Long.MIN_VALUE && it != 0L }
        val currentAverage = batteryManager?.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE)
            ?.takeIf { it != Long.MIN_VALUE && it != 0L }
        val currentMicroamps = currentNow ?: currentAverage
        val currentMilliamps = currentMicroamps?.let { it / 1000f }
        // For example, 4000 mV and 500000 µA give 4.0 * 500 / 1000 = 2.0W.
        val powerWatts = when {
            voltageVolts == null || currentMilliamps == null -> null
            else -> voltageVolts * currentMilliamps / 1000f
        }

        return BatterySnapshot(
            levelPercent = levelPercent,
            status = resolveStatusLabel(status),
            voltageVolts = voltageVolts,
            currentMilliamps = currentMilliamps,
            powerWatts = powerWatts
        )
    }

    fun recordSnapshot(context: Context): Pair<BatterySnapshot, List<BatteryPowerSample>> {
        val prefs = SharedPreferencesManager.getInstance(context)
        val snapshot = readSnapshot(context)
        // When power is null nothing is added, but the history is still trimmed and written back.
        val updatedHistory = readHistory(prefs)
            .toMutableList()
            .apply {
                snapshot.powerWatts?.let { power ->
                    add(
                        BatteryPowerSample(
                            sampledAtMillis = snapshot.sampledAtMillis,
                            powerWatts = power
                        )
                    )
                }
            }
            .takeLast(MaxSamples)
        prefs.batterySampleHistoryJson = gson.toJson(updatedHistory)
        return snapshot to updatedHistory
    }

    fun readHistory(context: Context): List<BatteryPowerSample> {
        val prefs = SharedPreferencesManager.getInstance(context)
        return readHistory(prefs)
    }

    private fun readHistory(prefs: SharedPreferencesManager): List<BatteryPowerSample> {
        return runCatching {
            // Decoding is reflective, so stored JSON only maps back if BatteryPowerSample keeps
            // its property names.
            gson.fromJson<List<BatteryPowerSample>>(
                prefs.batterySampleHistoryJson.ifBlank { "[]" },
                sampleListType
            )
        }.getOrDefault(emptyList())
    }

    private fun resolveStatusLabel(status: Int): String = when (status) {
        BatteryManager.BATTERY_STATUS_CHARGING -> "充电中"
        BatteryManager.BATTERY_STATUS_DISCHARGING -> "放电中"
        BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "未充电"
        BatteryManager.BATTERY_STATUS_FULL -> "已充满"
        else -> "未知状态"
    }

    private val gson = Gson()
    /**
     * The TypeToken keeps the List element type that erasure would otherwise lose, so Gson builds
     * BatteryPowerSample objects.
     */
    private val sampleListType: Type = object : TypeToken<List<BatteryPowerSample>>() {}.type
    private const val MaxSamples = 60
}
