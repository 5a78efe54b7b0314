package com.obvimex.box.feature.wallpaper.ui

import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import com.obvimex.box.core.ui.component.InfoCard
import com.obvimex.box.feature.compass.IcyCompassReading
import com.obvimex.box.feature.compass.IcyCompassRepository

/**
 * 指南针页：页面显示时监听旋转矢量传感器，显示方向、水平和精度；每个读数也会保存，供控制面板使用。
 */
@Composable
internal fun CompassConfigSection() {
    val context = LocalContext.current
    val sensorManager = remember { context.getSystemService(SensorManager::class.java) }
    val sensor = remember { sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) }
    // Starts from the last saved reading so the page is not blank before the first event; with
    // none saved, the placeholder stands until the sensor delivers.
    val placeholder = remember { IcyCompassReading(0f, 0f, 0f, SensorManager.SENSOR_STATUS_UNRELIABLE) }
    val liveReading = remember { mutableStateOf(IcyCompassRepository.lastReading(context) ?: placeholder) }

    DisposableEffect(sensor) {
        val listener = CompassSensorListener(context, liveReading)
        val registered = sensor != null &&
            sensorManager?.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI) == true
        CompassSensorDisposable(if (registered) sensorManager else null, listener)
    }

    if (sensor == null) {
        InfoCard("指南针", "当前设备没有旋转矢量传感器")
        return
    }
    val current = liveReading.value
    if (current === placeholder) {
        InfoCard("指南针", "等待传感器数据…")
        return
    }
    InfoCard("方向", current.headingText)
    InfoCard("水平", if (current.isLevel) "${current.levelText}（已水平）" else current.levelText)
    InfoCard("精度", IcyCompassRepository.accuracyText(current.accuracy))
}
