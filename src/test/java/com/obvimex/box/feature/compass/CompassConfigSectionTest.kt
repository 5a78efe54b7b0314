/*
 * Robolectric tests for the compass settings section. A rotation-vector sensor is registered with
 * the shadow SensorManager and the section is composed, then sensor events pushed through the
 * shadow drive the heading text and the stored last reading. A second test checks that the section
 * drops its sensor listener once it leaves composition. A third test pins the direction labels.
 */
package com.obvimex.box.feature.compass

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.obvimex.box.feature.wallpaper.ui.CompassConfigSection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class CompassConfigSectionTest {
    @get:Rule
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun rotationEventShowsHeadingAndIsSaved() {
        val sensorManager = context.getSystemService(SensorManager::class.java)!!
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        shadowOf(sensorManager).addSensor(rotation)
        compose.setContent { CompassConfigSection() }
        // Before any event arrives, the section shows its waiting-for-sensor-data placeholder.
        compose.onNodeWithText("等待传感器数据…").assertExists()

        // Half a turn about the vertical axis: the phone points south.
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder()
                .setSensor(rotation)
                .setValues(floatArrayOf(0f, 0f, 1f, 0f))
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
                .setTimestamp(1L)
                .build()
        )
        // Lets the recomposition caused by the listener's state change finish before the text is
        // queried.
        compose.waitForIdle()

        compose.onNodeWithText("180° 南").assertExists()
        // The high-accuracy status set on the event is shown as its label.
        compose.onNodeWithText("高").assertExists()
        // The heading is also persisted, and the 0.5 degree slack absorbs float error from turning
        // the rotation vector into degrees.
        assertEquals(180f, IcyCompassRepository.lastReading(context)!!.azimuthDegrees, 0.5f)
    }

    @Test
    fun leavingThePageStopsListening() {
        val sensorManager = context.getSystemService(SensorManager::class.java)!!
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        val shown = androidx.compose.runtime.mutableStateOf(true)
        compose.setContent { if (shown.value) CompassConfigSection() }
        // While composed, the section holds exactly one sensor listener.
        assertEquals(1, shadowOf(sensorManager).listeners.size)

        // Removing the section from composition must dispose of its listener registration.
        shown.value = false
        compose.waitForIdle()

        assertTrue(shadowOf(sensorManager).listeners.isEmpty())
    }

    @Test
    fun directionLabelsSplitTheCircleIntoEighths() {
        // By these expected labels, 22.5 degrees already counts as northeast and 359 wraps back to
        // north, so a boundary falls into the later sector.
        assertEquals(listOf("北", "东北", "东", "南", "西北", "北"), listOf(0f, 22.5f, 90f, 180f, 315f, 359f).map(::directionLabel))
    }
}
