/*
 * Compose disposal result that unregisters the compass listener from the sensor manager when the
 * effect is disposed; with a null manager, disposal does nothing.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult

// ── Sensor disposable ─────────────────────────────────────────────────────────

internal class CompassSensorDisposable(
    private val sensorManager: SensorManager?,
    private val listener: CompassSensorListener,
) : DisposableEffectResult {
    override fun dispose() {
        sensorManager?.unregisterListener(listener)
    }
}
