package com.obvimex.box.feature.speaker

import android.Manifest
import android.app.Application
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioTrack
import androidx.test.core.app.ApplicationProvider
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.util.ReflectionHelpers
import stubs.audio.AudioRouteShadow

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AudioRouteShadow::class])
class IcySpeakerServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A blocking queue lets the test wait, with a timeout, for writes made on any thread.
     */
    private val written = LinkedBlockingQueue<Pair<AudioTrack, ByteArray>>()
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { track, data, _ ->
        written += track to data
    }

    @After
    fun tearDown() {
        ShadowAudioTrack.removeAudioDataListener(listener)
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun microphoneIsPlayedOnTheChosenOutputAtTheGainSet() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val audioManager = app.getSystemService(AudioManager::class.java)
        shadowOf(audioManager).setOutputDevices(
            listOf(output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), output(AudioDeviceInfo.TYPE_WIRED_HEADPHONES))
        )
        // The microphone hears a constant sample of 1000.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                val samples = ByteBuffer.wrap(audioData, offsetInBytes, sizeInBytes).order(ByteOrder.LITTLE_ENDIAN)
                // Each 16-bit little-endian sample is set to 1000. An odd trailing byte is left as
                // it is.
                while (samples.remaining() >= 2) samples.putShort(1000)
                return sizeInBytes
            }
        })
        ShadowAudioTrack.addAudioDataListener(listener)
        val headphones = IcySpeakerController.outputDevices(app).single { it.typeLabel == "有线耳机" }
        IcySpeakerController.setOutputDevice(app, headphones.key)
        // A gain of 3 turns 1000 into 3000, the value every played sample must have.
        IcySpeakerController.setGain(app, 3f)

        val service = Robolectric.buildService(IcySpeakerService::class.java).create().startCommand(0, 1)
        // poll waits up to 5 s for the first write. If nothing arrives, the error includes the
        // controller's state message.
        val (track, audio) = written.poll(5, TimeUnit.SECONDS) ?: error("nothing was played: ${IcySpeakerController.state.value.message}")
        assertTrue(IcySpeakerController.isRunning())
        // After the service is destroyed, the controller must report that it is no longer running,
        // as checked at the end.
        service.destroy()

        assertNotNull(track.preferredDevice)
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, track.preferredDevice.type)
        val samples = ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        assertTrue(samples.remaining() > 0)
        while (samples.hasRemaining()) assertEquals(3000, samples.get().toInt())
        assertFalse(IcySpeakerController.isRunning())
    }

    // The builder leaves the port without a role; outputs are sinks (AudioPort.ROLE_SINK = 2).
    private fun output(type: Int): AudioDeviceInfo =
        AudioDeviceInfoBuilder.newBuilder().setType(type).build().also { info ->
            ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(info, "mPort"), "mRole", 2)
        }
}
