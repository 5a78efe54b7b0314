/*
 * Persists the latest compass reading in a private preferences file and formats stored values for
 * display. saveReading writes every field plus a wall-clock timestamp in one apply. lastReading
 * and lastUpdatedAt read them back, and the timestamp key's presence tells whether any reading was
 * ever saved.
 */
package com.obvimex.box.feature.compass

import android.content.Context
import android.hardware.SensorManager

internal object IcyCompassRepository {
    private const val PrefsName = "icy_compass"
    private const val KeyAzimuth = "azimuth"
    private const val KeyPitch = "pitch"
    private const val KeyRoll = "roll"
    private const val KeyAccuracy = "accuracy"
    private const val KeyUpdatedAt = "updated_at"

    fun saveReading(
        context: Context,
        reading: IcyCompassReading,
        now: Long = System.currentTimeMillis()
    ) {
        // One editor and one apply put all five values in the same commit; apply updates memory at
        // once and writes to disk in the background.
        context.applicationContext.getSharedPreferences(PrefsName, Context.MODE_PRIVATE).edit()
            .putFloat(KeyAzimuth, reading.azimuthDegrees)
            .putFloat(KeyPitch, reading.pitchDegrees)
            .putFloat(KeyRoll, reading.rollDegrees)
            .putInt(KeyAccuracy, reading.accuracy)
            .putLong(KeyUpdatedAt, now)
            .apply()
    }

    fun lastReading(context: Context): IcyCompassReading? {
        val prefs = context.applicationContext.getSharedPreferences(PrefsName, Context.MODE_PRIVATE)
        // Returns null until the first save, since only then does the timestamp key exist.
        if (!prefs.contains(KeyUpdatedAt)) return null
        return IcyCompassReading(
            azimuthDegrees = prefs.getFloat(KeyAzimuth, 0f),
            pitchDegrees = prefs.getFloat(KeyPitch, 0f),
            rollDegrees = prefs.getFloat(KeyRoll, 0f),
            accuracy = prefs.getInt(KeyAccuracy, 0)
        )
    }

    fun lastUpdatedAt(context: Context): Long {
        return context.applicationContext
            .getSharedPreferences(PrefsName, Context.MODE_PRIVATE)
            .getLong(KeyUpdatedAt, 0L)
    }

    /**
     * Any status other than high, medium or low, including unreliable and the stored default of 0,
     * shows the calibrating label.
     */
    fun accuracyText(accuracy: Int): String = when (accuracy) {
        SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> "高"
        SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> "中"
        SensorManager.SENSOR_STATUS_ACCURACY_LOW -> "低"
        else -> "校准中"
    }

    fun updatedAgeText(updatedAt: Long, now: Long = System.currentTimeMillis()): String {
        // 0 is also what lastUpdatedAt returns when nothing was saved.
        if (updatedAt <= 0L) return "--"
        // A clock set back gives a negative gap, which clamps to 0. A 75_000 ms gap gives 75 s,
        // shown as 1min; 2_999 ms gives 2 s, shown as the just-now label.
        val seconds = ((now - updatedAt) / 1_000L).coerceAtLeast(0L)
        return when {
            seconds < 3L -> "刚刚"
            seconds < 60L -> "${seconds}s"
            else -> "${seconds / 60L}min"
        }
    }
}
