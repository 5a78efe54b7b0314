/*
 * Keeps a rotation-vector sensor listener registered only while the compass panel preference is
 * on. Each sensor event becomes azimuth, pitch and roll in degrees and is stored through
 * IcyCompassRepository. sync reads the preference and calls start or stop. start registers the
 * listener with callbacks on the main looper and registers the panel once; later events save every
 * reading but refresh the panel at most once per second. All state lives in this singleton and
 * stop clears it, so a later start begins fresh.
 */
package com.obvimex.box.feature.compass

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.common.isCompassPanelVisible
import com.obvimex.box.core.controlpanel.IcyBoxControlPanelRegistrar

internal object IcyCompassPanelRefresher {
    private const val PanelRefreshIntervalMs = 1_000L

    private var sensorManager: SensorManager? = null
    private var appContext: Context? = null
    private var running = false
    /**
     * Elapsed-realtime stamp of the last panel refresh; stop resets it to 0, so the first reading
     * after a restart refreshes the panel at once.
     */
    private var lastPanelRefreshAtMs = 0L
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Reused buffers that SensorManager fills on every event: the 3×3 rotation matrix, then
     * azimuth, pitch and roll in radians.
     */
    private val rotationMatrix = FloatArray(9)
    private val orientation = FloatArray(3)
    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // Events delivered after stop has cleared appContext are dropped.
            val context = appContext ?: return
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
            // getOrientation yields azimuth in radians within [-π, π], so a heading of -90°
            // becomes 270° after the wrap below.
            SensorManager.getOrientation(rotationMatrix, orientation)

            // Azimuth wrapped into [0, 360)
            val azimuth = (Math.toDegrees(orientation[0].toDouble()).toFloat() % 360f + 360f) % 360f
            val pitch = Math.toDegrees(orientation[1].toDouble()).toFloat()
            val roll = Math.toDegrees(orientation[2].toDouble()).toFloat()
            IcyCompassRepository.saveReading(
                context = context,
                reading = IcyCompassReading(
                    azimuthDegrees = azimuth,
                    pitchDegrees = pitch,
                    rollDegrees = roll,
                    accuracy = event.accuracy
                )
            )

            val now = SystemClock.elapsedRealtime()
            // Readings are saved on every event, but panel updates are throttled: with the last
            // refresh at 10_000 ms, an event at 10_400 is skipped and one at 11_000 refreshes.
            if (now - lastPanelRefreshAtMs >= PanelRefreshIntervalMs) {
                lastPanelRefreshAtMs = now
                IcyBoxControlPanelRegistrar.registerOrUpdatePanel(context, "icybox_compass")
            }
        }

        // Accuracy is read from each event instead, so this callback has nothing to do.
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
    }

    /**
     * Reads the preference on every call, so calling sync after the preference changes is enough
     * to start or stop.
     */
    fun sync(context: Context) {
        val appContext = context.applicationContext
        if (SharedPreferencesManager.getInstance(appContext).isCompassPanelVisible) {
            start(appContext)
        } else {
            stop()
        }
    }

    fun start(context: Context) {
        val appContext = context.applicationContext
        // A second start while registered does nothing.
        if (running) return

        this.appContext = appContext
        val manager = appContext.getSystemService(SensorManager::class.java) ?: return
        val sensor = manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) ?: return

        sensorManager = manager
        // running records whether registration succeeded, so a false result leaves the refresher
        // stopped and lets a later start try again.
        running = manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME, mainHandler)
        if (running) {
            IcyBoxControlPanelRegistrar.registerOrUpdatePanel(appContext, "icybox_compass")
        }
    }

    fun stop() {
        // Clearing every field lets start register again; unregisterListener is skipped when start
        // never obtained a manager.
        running = false
        lastPanelRefreshAtMs = 0L
        sensorManager?.unregisterListener(listener)
        sensorManager = null
        appContext = null
    }
}
