/*
 * Runs ExportBlock with a one-second mono source on the left channel and reads the written WAV
 * back as 16-bit little-endian stereo. The header must give 2 channels, 44.1 kHz and the data
 * size. Each frame must carry the source sample on the left and zero on the right. A second test
 * expects an empty project to be refused with a status message. tearDown clears both channels from
 * the repository.
 */
package com.obvimex.box.feature.binaural

import android.content.Context
import android.media.MediaFormat
import android.net.Uri
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/**
 * The media decoder is Robolectric's: ShadowMediaExtractor hands out the track bytes given here and
 * ShadowMediaCodec runs a decoder that passes 16-bit PCM through unchanged.
 */
@RunWith(RobolectricTestRunner::class)
class IcyBinauralExportTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After
    fun tearDown() {
        IcyBinauralAudioRepository.clear(context, left = true)
        IcyBinauralAudioRepository.clear(context, left = false)
    }

    @Test
    fun exportPutsTheLeftSourceOnTheLeftChannelAndSilenceOnTheRight() = runBlocking {
        // 44,100 samples at 44.1 kHz is one second, shown as 00:01. The values form a sawtooth
        // from -10,000 to 9,900 that repeats every 200 samples.
        val samples = ShortArray(44_100) { ((it % 200) * 100 - 10_000).toShort() }
        val leftUri = Uri.parse("content://media.test/left_track.m4a")
        addAudioTrack(leftUri, samples)
        val project = mutableStateOf(IcyBinauralAudioRepository.setLeft(context, leftUri))
        val output = File(context.cacheDir, "binaural.wav")
        val status = mutableStateOf("")
        // Starts true so the test can see the export set it back to false.
        val exporting = mutableStateOf(true)

        ExportBlock(context, Uri.fromFile(output), project, this, mutableFloatStateOf(0f), status, exporting).invoke()

        assertEquals("已导出 00:01，44.1 kHz 立体声 WAV", status.value)
        assertFalse(exporting.value)
        val wav = ByteBuffer.wrap(output.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(2.toShort(), wav.getShort(22))
        assertEquals(44_100, wav.getInt(24))
        // Offset 40 is the data size: 44,100 frames × 2 channels × 2 bytes = 176,400, with the
        // sample data starting at offset 44.
        assertEquals(samples.size * 4, wav.getInt(40))
        // Each 4-byte frame holds the left sample at 44 + 4i and the right sample at 46 + 4i.
        val left = ShortArray(samples.size) { wav.getShort(44 + it * 4) }
        val right = ShortArray(samples.size) { wav.getShort(46 + it * 4) }
        assertArrayEquals(samples, left)
        assertArrayEquals(ShortArray(samples.size), right)
    }

    @Test
    fun exportWithoutAnySourceIsRefused() = runBlocking {
        val status = mutableStateOf("")
        val exporting = mutableStateOf(true)
        val project = mutableStateOf(IcyBinauralAudioRepository.project(context))

        ExportBlock(context, Uri.fromFile(File(context.cacheDir, "none.wav")), project, this, mutableFloatStateOf(0f), status, exporting).invoke()

        assertEquals("请至少导入一个声道的音频或视频", status.value)
        assertFalse(exporting.value)
    }

    private fun addAudioTrack(uri: Uri, samples: ShortArray) {
        // Two little-endian bytes per sample, which the pass-through decoder hands on unchanged.
        val bytes = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        samples.forEach { bytes.putShort(it) }
        val format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44_100, 1)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, uri, null), format, bytes.array())
        // 4096-byte input and output buffers; the codec copies each input buffer to the output as
        // it is.
        ShadowMediaCodec.addDecoder(
            "audio/mp4a-latm",
            ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) },
        )
    }
}
