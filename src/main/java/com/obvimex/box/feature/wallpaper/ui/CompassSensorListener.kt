/*
 * Converts each rotation-vector event into an IcyCompassReading in degrees, stores it in
 * readingState and saves it through IcyCompassRepository in the same call, so persistence runs at
 * the sensor's event rate. CompassSensorDisposable is the counterpart that unregisters an
 * instance.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.MutableState
import com.obvimex.box.feature.compass.IcyCompassReading
import com.obvimex.box.feature.compass.IcyCompassRepository

// ── Sensor listener ───────────────────────────────────────────────────────────

/**
 * 监听旋转矢量传感器，更新读数并持久化，Compose 重组由 [readingState] 驱动。
 * [rotationMatrix] / [orientation] 复用避免每帧分配数组。
 */
internal class CompassSensorListener(
    private val context: Context,
    private val readingState: MutableState<IcyCompassReading>,
) : SensorEventListener {
    private val rotationMatrix = FloatArray(9)
    private val orientation = FloatArray(3)

    override fun onSensorChanged(event: SensorEvent) {
        // getOrientation reads the 3x3 matrix filled from the vector and writes radians as
        // azimuth, pitch, roll in that order.
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
        SensorManager.getOrientation(rotationMatrix, orientation)
        // Azimuth is normalized into [0, 360): for example -90° gives (-90 % 360 + 360) % 360 =
        // 270. Pitch and roll keep their signed ranges.
        val updated = IcyCompassReading(
            azimuthDegrees = ((Math.toDegrees(orientation[0].toDouble()).toFloat() % 360f) + 360f) % 360f,
            pitchDegrees = Math.toDegrees(orientation[1].toDouble()).toFloat(),
            rollDegrees = Math.toDegrees(orientation[2].toDouble()).toFloat(),
            accuracy = event.accuracy,
        )
        readingState.value = updated
        IcyCompassRepository.saveReading(context, updated)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
