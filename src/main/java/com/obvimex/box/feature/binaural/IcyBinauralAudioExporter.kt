/*
 * Exports a binaural project as a 16-bit stereo PCM WAV file. Each side's first audio track is
 * decoded through MediaExtractor and MediaCodec into a temporary file of mono 16-bit little-endian
 * samples, and a common output rate is chosen. Both temporary files are then streamed through
 * linearly interpolating readers and written as interleaved left/right frames after a 44-byte RIFF
 * header. A side without a source is written as silence. Progress runs from 0 to 0.35 for the left
 * decode, 0.35 to 0.7 for the right decode and 0.7 to 1 for the merge, and the temporary files are
 * deleted in a finally block.
 */
package com.obvimex.box.feature.binaural

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object IcyBinauralAudioExporter {

    /**
     * Timeout for each dequeue call, 10 ms; the decode loop keeps polling until the decoder flags
     * end of stream.
     */
    private const val CODEC_TIMEOUT_US = 10_000L
    private const val CHANNEL_COUNT = 2
    private const val BYTES_PER_SAMPLE = 2
    private const val BITS_PER_SAMPLE = 16
    /**
     * The RIFF and data size fields are unsigned 32-bit, so this is the largest data chunk they
     * can describe.
     */
    private const val MAX_WAV_DATA_BYTES = 0xFFFF_FFFFL
    /**
     * With 2 channels of 2 bytes, one batch buffer holds 8192 * 4 = 32768 bytes.
     */
    private const val MERGE_BUFFER_FRAMES = 8_192

    /**
     * Runs on the IO dispatcher and returns the duration in milliseconds, the output sample rate
     * and the data chunk size.
     */
    suspend fun export(
        context: Context,
        project: IcyBinauralProject,
        outputUri: Uri,
        onProgress: (Float) -> Unit = {},
    ): IcyBinauralExportResult = withContext(Dispatchers.IO) {
        require(project.canPlayOrExport) { "请至少导入一个声道的音频或视频" }
        val appContext = context.applicationContext
        val cacheDir = File(appContext.cacheDir, "binaural_export").apply { mkdirs() }
        val leftTemp = File.createTempFile("left_", ".pcm", cacheDir)
        val rightTemp = File.createTempFile("right_", ".pcm", cacheDir)
        try {
            // Left decode progress is scaled into 0 to 0.35, and the right decode below into 0.35
            // to 0.7.
            val leftPcm = project.left?.let { decodeToMonoPcm(appContext, it.uri, leftTemp) { value ->
                onProgress(value * 0.35f)
            } }
            val rightPcm = project.right?.let { decodeToMonoPcm(appContext, it.uri, rightTemp) { value ->
                onProgress(0.35f + value * 0.35f)
            } }
            val targetRate = chooseTargetSampleRate(leftPcm?.sampleRate, rightPcm?.sampleRate)
            // The longer side sets the total length; the shorter side is padded with zeros because
            // its reader returns 0 past its last sample.
            val leftFrames = leftPcm?.resampledFrameCount(targetRate) ?: 0L
            val rightFrames = rightPcm?.resampledFrameCount(targetRate) ?: 0L
            val totalFrames = maxOf(leftFrames, rightFrames)
            require(totalFrames > 0L) { "所选媒体没有可导出的音频内容" }
            // For example, 44100 frames give 44100 * 2 * 2 = 176400 data bytes.
            val dataBytes = totalFrames * CHANNEL_COUNT * BYTES_PER_SAMPLE
            // At 48000 Hz, 192000 bytes are written per second, so this limit is reached after
            // about 22369 seconds.
            require(dataBytes <= MAX_WAV_DATA_BYTES) { "音频过长，WAV 文件将超过 4GB" }

            val output = appContext.contentResolver.openOutputStream(outputUri, "w")
                ?: throw IllegalStateException("无法创建输出音频")
            BufferedOutputStream(output).use { stream ->
                writeWavHeader(stream, targetRate, dataBytes)
                // Both readers are queried with strictly increasing frame indices, which
                // MonoPcmReader needs because it only reads forward.
                MonoPcmReader(leftPcm, targetRate).use { leftReader ->
                    MonoPcmReader(rightPcm, targetRate).use { rightReader ->
                        val buffer = ByteArray(MERGE_BUFFER_FRAMES * CHANNEL_COUNT * BYTES_PER_SAMPLE)
                        var frame = 0L
                        while (frame < totalFrames) {
                            // Cancellation is checked once per batch, so a cancelled export stops
                            // after at most one more batch.
                            ensureActive()
                            // Only the last batch can be shorter than MERGE_BUFFER_FRAMES.
                            val count = minOf(MERGE_BUFFER_FRAMES.toLong(), totalFrames - frame).toInt()
                            var write = 0
                            repeat(count) {
                                val left = leftReader.sample(frame)
                                val right = rightReader.sample(frame)
                                // Each frame is stored as the left sample followed by the right
                                // sample, each low byte first.
                                buffer[write++] = left.toInt().and(0xFF).toByte()
                                buffer[write++] = left.toInt().shr(8).and(0xFF).toByte()
                                buffer[write++] = right.toInt().and(0xFF).toByte()
                                buffer[write++] = right.toInt().shr(8).and(0xFF).toByte()
                                frame++
                            }
                            stream.write(buffer, 0, write)
                            onProgress(0.7f + 0.3f * (frame.toFloat() / totalFrames))
                        }
                    }
                }
            }
            onProgress(1f)
            // The duration uses integer division, for example 66150 frames at 44100 Hz give 1500
            // ms.
            IcyBinauralExportResult(
                totalFrames * 1_000L / targetRate,
                targetRate,
                dataBytes,
            )
        } finally {
            // Deletion failures are ignored so that they cannot replace the result or the original
            // exception.
            runCatching { leftTemp.delete() }
            runCatching { rightTemp.delete() }
        }
    }

    /**
     * Feeds the input and drains the output within one loop until an output buffer carries the
     * end-of-stream flag, writing every frame down-mixed to mono 16-bit. The result holds the
     * sample rate from the latest output format and the number of mono samples written.
     */
    private fun decodeToMonoPcm(
        context: Context,
        uri: Uri,
        outputFile: File,
        onProgress: (Float) -> Unit,
    ): DecodedPcm {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(context, uri, null)
            // Picks the first track whose MIME type starts with audio/, so video tracks in a video
            // file are skipped.
            val trackIndex = (0 until extractor.trackCount).firstOrNull { index ->
                extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw IllegalStateException("所选媒体不包含音轨")
            extractor.selectTrack(trackIndex)
            val inputFormat = extractor.getTrackFormat(trackIndex)
            val mime = inputFormat.getString(MediaFormat.KEY_MIME)
                ?: throw IllegalStateException("无法识别音频编码")
            // A duration of 0 turns off per-buffer progress updates in the loop below.
            val durationUs = inputFormat.getLongOrDefault(MediaFormat.KEY_DURATION, 0L)

            val decoder = MediaCodec.createDecoderByType(mime)
            codec = decoder
            decoder.configure(inputFormat, null, null, 0)
            decoder.start()

            var outputFormat = inputFormat
            // Falls back to 44100 when the track has no rate; an output format change can replace
            // it later.
            var outputRate = inputFormat.getIntegerOrDefault(MediaFormat.KEY_SAMPLE_RATE, 44_100)
            var sampleCount = 0L
            var inputEnded = false
            var outputEnded = false
            val bufferInfo = MediaCodec.BufferInfo()

            BufferedOutputStream(FileOutputStream(outputFile)).use { pcm ->
                while (!outputEnded) {
                    // After the end-of-stream input buffer is queued, no more input is fed, but
                    // output is drained until the decoder reports end of stream.
                    if (!inputEnded) {
                        val inputIndex = decoder.dequeueInputBuffer(CODEC_TIMEOUT_US)
                        if (inputIndex >= 0) {
                            val inputBuffer = decoder.getInputBuffer(inputIndex)
                                ?: throw IllegalStateException("无法获取解码输入缓冲区")
                            inputBuffer.clear()
                            // readSampleData returns a negative size once the track has no more
                            // samples.
                            val size = extractor.readSampleData(inputBuffer, 0)
                            if (size >= 0) {
                                decoder.queueInputBuffer(
                                    inputIndex,
                                    0,
                                    size,
                                    extractor.sampleTime.coerceAtLeast(0L),
                                    extractor.sampleFlags,
                                )
                                extractor.advance()
                            } else {
                                decoder.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputEnded = true
                            }
                        }
                    }

                    when (val outputIndex = decoder.dequeueOutputBuffer(bufferInfo, CODEC_TIMEOUT_US)) {
                        MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            // Channel count and PCM encoding for writeMonoFrames come from this
                            // format; until a change arrives, the input track format is used.
                            outputFormat = decoder.outputFormat
                            outputRate = outputFormat.getIntegerOrDefault(
                                MediaFormat.KEY_SAMPLE_RATE,
                                outputRate,
                            )
                        }
                        MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
                        else -> if (outputIndex >= 0) {
                            val outputBuffer = decoder.getOutputBuffer(outputIndex)
                            // Codec config buffers and empty buffers write nothing, but their
                            // end-of-stream flag is still checked and the buffer is still
                            // released.
                            if (outputBuffer != null && bufferInfo.size > 0 &&
                                bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0
                            ) {
                                // Narrows the buffer to the valid region so that remaining() and
                                // slice() in writeMonoFrames see only decoded bytes.
                                outputBuffer.position(bufferInfo.offset)
                                outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                                sampleCount += writeMonoFrames(outputBuffer, outputFormat, pcm)
                            }
                            outputEnded = bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                            decoder.releaseOutputBuffer(outputIndex, false)
                            if (durationUs > 0L) {
                                // Progress is the presentation time as a fraction of the track
                                // duration, clamped to 0..1.
                                onProgress((bufferInfo.presentationTimeUs.toFloat() / durationUs).coerceIn(0f, 1f))
                            }
                        }
                    }
                }
            }
            require(sampleCount > 0L) { "音轨解码后没有有效采样" }
            onProgress(1f)
            return DecodedPcm(outputFile, outputRate, sampleCount)
        } finally {
            // Stop and release failures are swallowed so that cleanup continues and the extractor
            // is always released.
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            extractor.release()
        }
    }

    /**
     * Averages all channels of each complete frame into one 16-bit little-endian sample and
     * returns the number of frames written. Leftover bytes that do not make up a full frame are
     * skipped.
     */
    private fun writeMonoFrames(
        buffer: ByteBuffer,
        format: MediaFormat,
        output: OutputStream,
    ): Long {
        val channels = format.getIntegerOrDefault(MediaFormat.KEY_CHANNEL_COUNT, 1).coerceAtLeast(1)
        val encoding = format.getIntegerOrDefault(
            MediaFormat.KEY_PCM_ENCODING,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        val bytesPerSample = when (encoding) {
            AudioFormat.ENCODING_PCM_FLOAT,
            AudioFormat.ENCODING_PCM_32BIT,
            -> 4
            AudioFormat.ENCODING_PCM_24BIT_PACKED -> 3
            AudioFormat.ENCODING_PCM_16BIT -> 2
            AudioFormat.ENCODING_PCM_8BIT -> 1
            else -> throw IllegalStateException("暂不支持该 PCM 编码：$encoding")
        }
        val frameSize = channels * bytesPerSample
        // For example, 4096 bytes of stereo 16-bit audio give a frame size of 4, 1024 frames and
        // 2048 output bytes.
        val frames = buffer.remaining() / frameSize
        // The slice starts at the buffer's current position, and little-endian order is set on it
        // explicitly because a new slice is big-endian.
        val input = buffer.slice().order(ByteOrder.LITTLE_ENDIAN)
        val bytes = ByteArray(frames * BYTES_PER_SAMPLE)
        var write = 0
        // Down-mix all channels of each frame to a single 16-bit sample.
        repeat(frames) {
            var total = 0L
            repeat(channels) { total += readPcmSample(input, encoding).toLong() }
            // For example, stereo samples 30000 and 20000 give (50000 / 2) = 25000.
            val mono = (total / channels).coerceIn(Short.MIN_VALUE.toLong(), Short.MAX_VALUE.toLong()).toInt()
            bytes[write++] = mono.and(0xFF).toByte()
            bytes[write++] = mono.shr(8).and(0xFF).toByte()
        }
        output.write(bytes)
        return frames.toLong()
    }

    /**
     * Converts one sample of the given encoding to a value in the signed 16-bit range and advances
     * the buffer by its width.
     */
    private fun readPcmSample(buffer: ByteBuffer, encoding: Int): Int = when (encoding) {
        AudioFormat.ENCODING_PCM_FLOAT ->
            (buffer.float.coerceIn(-1f, 1f) * Short.MAX_VALUE).roundToInt()
        AudioFormat.ENCODING_PCM_16BIT -> buffer.short.toInt()
        AudioFormat.ENCODING_PCM_24BIT_PACKED -> {
            // The third byte is not masked, so its sign extends the 24-bit value; shifting right
            // by 8 keeps the top 16 bits, for example bytes 00 00 80 give -32768.
            val value = buffer.get().toInt().and(0xFF) or
                buffer.get().toInt().and(0xFF).shl(8) or
                buffer.get().toInt().shl(16)
            value.shr(8)
        }
        // Keeps the upper 16 bits of the 32-bit sample.
        AudioFormat.ENCODING_PCM_32BIT -> buffer.int.shr(16)
        // 8-bit PCM is unsigned around 128, so 255 maps to 127 shl 8 = 32512 and 0 maps to -32768.
        AudioFormat.ENCODING_PCM_8BIT -> (buffer.get().toInt().and(0xFF) - 128).shl(8)
        else -> 0
    }

    /**
     * Any source rate above 44100 selects 48000, otherwise 44100; for example, 44100 and 96000
     * give 48000, and 22050 alone gives 44100.
     */
    internal fun chooseTargetSampleRate(left: Int?, right: Int?): Int =
        if (listOfNotNull(left, right).any { it > 44_100 }) 48_000 else 44_100

    private fun writeWavHeader(output: OutputStream, sampleRate: Int, dataBytes: Long) {
        // The RIFF size is the file length minus 8: the 36 header bytes after it plus the data
        // bytes.
        output.write("RIFF".toByteArray(Charsets.US_ASCII))
        output.writeLittleEndianInt(36L + dataBytes)
        output.write("WAVE".toByteArray(Charsets.US_ASCII))
        output.write("fmt ".toByteArray(Charsets.US_ASCII))
        // The fmt chunk is 16 bytes long, and format code 1 means uncompressed PCM.
        output.writeLittleEndianInt(16L)
        output.writeLittleEndianShort(1)
        output.writeLittleEndianShort(CHANNEL_COUNT)
        output.writeLittleEndianInt(sampleRate.toLong())
        // Byte rate is rate * 4, for example 192000 at 48000 Hz, and block align is 4 bytes per
        // frame.
        output.writeLittleEndianInt(sampleRate.toLong() * CHANNEL_COUNT * BYTES_PER_SAMPLE)
        output.writeLittleEndianShort(CHANNEL_COUNT * BYTES_PER_SAMPLE)
        output.writeLittleEndianShort(BITS_PER_SAMPLE)
        output.write("data".toByteArray(Charsets.US_ASCII))
        output.writeLittleEndianInt(dataBytes)
    }

    private fun OutputStream.writeLittleEndianShort(value: Int) {
        // Writes the low byte first.
        write(value and 0xFF)
        write((value ushr 8) and 0xFF)
    }

    private fun OutputStream.writeLittleEndianInt(value: Long) {
        // Only the low 32 bits of value are written.
        write((value and 0xFF).toInt())
        write(((value ushr 8) and 0xFF).toInt())
        write(((value ushr 16) and 0xFF).toInt())
        write(((value ushr 24) and 0xFF).toInt())
    }

    /**
     * The containsKey guard returns the default for absent keys instead of calling getInteger.
     */
    private fun MediaFormat.getIntegerOrDefault(key: String, default: Int): Int =
        if (containsKey(key)) getInteger(key) else default

    private fun MediaFormat.getLongOrDefault(key: String, default: Long): Long =
        if (containsKey(key)) getLong(key) else default

    private data class DecodedPcm(
        val file: File,
        val sampleRate: Int,
        val sampleCount: Long,
    ) {
        fun resampledFrameCount(targetRate: Int): Long =
            ceil(sampleCount.toDouble() * targetRate / sampleRate).toLong()
    }

    /**
     * Reads a decoded temporary file forward only, keeping the sample at baseIndex in current and
     * the sample after it in next.
     */
    private class MonoPcmReader(
        private val source: DecodedPcm?,
        private val targetRate: Int,
    ) : AutoCloseable {
        private val input = source?.let { BufferedInputStream(FileInputStream(it.file)) }
        private var baseIndex = 0L
        /**
         * input is declared before current and next, so it is already open when their initializers
         * call readNext.
         */
        private var current = readNext()
        private var next = readNext()

        // Linear interpolation between neighbouring source samples at the target rate.
        fun sample(targetFrameIndex: Long): Short {
            val decoded = source ?: return 0
            if (targetFrameIndex < 0L) return 0
            // For example, target frame 3 at 48000 Hz from a 44100 Hz source maps to position
            // 2.75625, so left is 2 and the fraction is about 0.756.
            val sourcePosition = targetFrameIndex.toDouble() * decoded.sampleRate / targetRate
            val left = sourcePosition.toLong()
            // Positions past the last decoded sample return silence, which pads the shorter
            // channel.
            if (left >= decoded.sampleCount) return 0
            // The window only moves forward, so indices must not decrease between calls.
            while (baseIndex < left) {
                current = next
                next = readNext()
                baseIndex++
            }
            val fraction = sourcePosition - left
            // At the last sample, next is 0 from readNext, so the value is interpolated toward
            // zero.
            return (current + (next - current) * fraction).roundToInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }

        private fun readNext(): Int {
            val stream = input ?: return 0
            val low = stream.read()
            val high = stream.read()
            // End of file, including a lone trailing byte, reads as 0.
            if (low < 0 || high < 0) return 0
            // Rebuilds a signed little-endian 16-bit value from its two bytes.
            return ((high shl 8) or low).toShort().toInt()
        }

        override fun close() {
            input?.close()
        }
    }
}
