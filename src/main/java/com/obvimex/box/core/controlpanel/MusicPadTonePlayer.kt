/*
 * Synthesizes piano-like notes for a pad of three zones with seven scale steps each, caches them
 * as 16-bit mono WAV files in the app cache, loads them into one shared SoundPool and plays them
 * by note id. prepare starts a background preload once; play uses the pool directly when the note
 * is already mapped, and otherwise starts a preload thread and plays afterwards. lock guards the
 * pool reference and the id maps, while preloadLock makes preloads run one at a time so each note
 * is generated and loaded only once. A tap that arrives before SoundPool finishes decoding is
 * parked and played from the load-complete callback.
 */
package com.obvimex.box.core.controlpanel

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import java.io.File
import java.io.FileOutputStream
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.tanh

object MusicPadTonePlayer {
    private const val SAMPLE_RATE = 44_100
    private const val MAX_STREAMS = 8
    private const val NOTE_DURATION_SECONDS = 1.35
    private const val LOW_VOLUME = 1.0f
    private const val MID_VOLUME = 0.98f
    private const val HIGH_VOLUME = 0.86f
    private const val BASE_SAMPLE_PEAK = 0.78
    private const val LOW_SAMPLE_GAIN = 2.85
    private const val MID_SAMPLE_GAIN = 1.55
    private const val SOFT_LIMIT_START = 0.90
    private const val SOFT_LIMIT_RANGE = 0.09

    /**
     * Major-scale semitone steps above the octave's C; index 0 belongs to note suffix 1.
     */
    private val semitoneOffsets = intArrayOf(0, 2, 4, 5, 7, 9, 11)
    private val lock = Any()
    private val preloadLock = Any()
    /**
     * Note id to SoundPool sound id. An entry exists as soon as load was requested, not once
     * decoding is done.
     */
    private val soundIds = linkedMapOf<String, Int>()
    /**
     * Sound ids whose load finished with status 0.
     */
    private val loadedSoundIds = mutableSetOf<Int>()
    /**
     * Volume of the latest tap on a sound that is not yet loaded; a newer tap overwrites it, so at
     * most one play fires on load.
     */
    private val pendingVolumes = mutableMapOf<Int, Float>()

    private var appContext: Context? = null
    private var soundPool: SoundPool? = null
    private var prepared = false

    fun prepare(context: Context) {
        // The flag is set under the lock, so concurrent callers start only one preload thread;
        // prepared is never reset.
        synchronized(lock) {
            appContext = context.applicationContext
            if (prepared) return
            prepared = true
        }
        thread(name = "icybox-music-pad-preload", start = true) {
            preload(context.applicationContext)
        }
    }

    fun play(context: Context, noteId: String) {
        prepare(context)
        val pool = synchronized(lock) { soundPool }
        val soundId = synchronized(lock) { soundIds[noteId] }
        if (pool != null && soundId != null) {
            playWhenLoaded(pool, soundId, playbackVolumeFor(noteId))
            return
        }
        // Samples not ready yet: load them in the background, then play once available.
        thread(name = "icybox-music-pad-lazy-preload", start = true) {
            // Blocks on preloadLock behind any running preload, then skips notes that are already
            // mapped.
            preload(context.applicationContext)
            synchronized(lock) {
                val delayedPool = soundPool
                val delayedSoundId = soundIds[noteId]
                if (delayedPool != null && delayedSoundId != null) {
                    playWhenLoaded(delayedPool, delayedSoundId, playbackVolumeFor(noteId))
                }
            }
        }
    }

    /**
     * Creates the pool lazily, then for each known note reuses or writes its WAV file and requests
     * a load. Ids with no frequency are skipped.
     */
    private fun preload(context: Context) = synchronized(preloadLock) {
        val pool = synchronized(lock) {
            soundPool ?: SoundPool.Builder()
                .setMaxStreams(MAX_STREAMS)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                .build()
                .also {
                    // Registered before any load call, so no completion can be missed.
                    it.setOnLoadCompleteListener(::onSampleLoaded)
                    soundPool = it
                }
        }

        allNoteIds().forEach { noteId ->
            if (synchronized(lock) { soundIds.containsKey(noteId) }) return@forEach
            val sampleFile = sampleFile(context, noteId)
            if (!sampleFile.exists()) {
                val frequency = frequencyFor(noteId) ?: return@forEach
                writeWav(sampleFile, createPianoSample(noteId, frequency))
            }
            // Decoding continues asynchronously; the id is usable for play only after
            // onSampleLoaded marks it loaded.
            val soundId = pool.load(sampleFile.absolutePath, 1)
            synchronized(lock) {
                soundIds[noteId] = soundId
            }
        }
    }

    /**
     * SoundPool.load decodes asynchronously and play() on a sample that is not ready yet stays
     * silent, so such a tap is kept and played by onSampleLoaded.
     */
    private fun playWhenLoaded(pool: SoundPool, soundId: Int, volume: Float) {
        // The check and the parking share one lock block with onSampleLoaded, so a completion
        // can't slip in between them and leave a tap silent.
        val loaded = synchronized(lock) {
            (soundId in loadedSoundIds).also { if (!it) pendingVolumes[soundId] = volume }
        }
        // Arguments are left and right volume, priority 1, no loop and normal rate.
        if (loaded) pool.play(soundId, volume, volume, 1, 0, 1f)
    }

    /**
     * Status 0 is success. On failure the pending tap is still removed and dropped.
     */
    private fun onSampleLoaded(pool: SoundPool, soundId: Int, status: Int) {
        val volume = synchronized(lock) {
            if (status == 0) loadedSoundIds += soundId
            pendingVolumes.remove(soundId)
        }
        if (status == 0 && volume != null) pool.play(soundId, volume, volume, 1, 0, 1f)
    }

    /**
     * Yields 21 ids in order: high_1..high_7, mid_1..mid_7, low_1..low_7.
     */
    private fun allNoteIds(): List<String> =
        listOf("high", "mid", "low").flatMap { zone ->
            (1..7).map { index -> "${zone}_${index}" }
        }

    private fun sampleFile(context: Context, noteId: String): File {
        // Existing files here are reused as is, so changing the synthesis only affects notes whose
        // file is missing.
        val dir = File(context.cacheDir, "music_pad_piano_v3")
        dir.mkdirs()
        return File(dir, "$noteId.wav")
    }

    private fun playbackVolumeFor(noteId: String): Float =
        when (noteZone(noteId)) {
            "low" -> LOW_VOLUME
            "mid" -> MID_VOLUME
            else -> HIGH_VOLUME
        }

    private fun sampleGainFor(noteId: String): Double =
        when (noteZone(noteId)) {
            "low" -> LOW_SAMPLE_GAIN
            "mid" -> MID_SAMPLE_GAIN
            else -> 1.0
        }

    /**
     * "mid_3" gives "mid"; an id without an underscore is returned whole.
     */
    private fun noteZone(noteId: String): String =
        noteId.substringBefore('_', missingDelimiterValue = noteId)

    /**
     * Returns null for malformed ids, unknown zones or a suffix outside 1..7. Example: "mid_6"
     * gives octave 4 and offset 9, so midi = 5*12+9 = 69, which is 440 Hz; "low_1" gives midi 48,
     * about 130.8 Hz.
     */
    private fun frequencyFor(noteId: String): Double? {
        val parts = noteId.split('_')
        if (parts.size != 2) return null
        val octave = when (parts[0]) {
            "low" -> 3
            "mid" -> 4
            "high" -> 5
            else -> return null
        }
        val rowIndex = parts[1].toIntOrNull()?.minus(1) ?: return null
        if (rowIndex !in semitoneOffsets.indices) return null
        // MIDI note number, converted to Hz relative to A4 (69) = 440 Hz.
        val midi = (octave + 1) * 12 + semitoneOffsets[rowIndex]
        return 440.0 * 2.0.pow((midi - 69) / 12.0)
    }

    private fun createPianoSample(noteId: String, frequency: Double): ShortArray {
        // 44100 * 1.35 = 59535 samples.
        val sampleCount = (SAMPLE_RATE * NOTE_DURATION_SECONDS).toInt()
        val raw = DoubleArray(sampleCount)
        var peak = 0.0
        val zone = noteZone(noteId)
        for (index in raw.indices) {
            val time = index.toDouble() / SAMPLE_RATE
            val value = pianoWaveValue(time, frequency, zone)
            raw[index] = value
            peak = max(peak, abs(value))
        }

        // Scales the peak to 0.78 times the zone gain: low reaches 2.223, mid 1.209 and high 0.78,
        // so the low and mid peaks are pushed into the soft limiter. A silent buffer keeps the
        // gain alone.
        val normalization = if (peak > 0.0) BASE_SAMPLE_PEAK / peak * sampleGainFor(noteId) else sampleGainFor(noteId)
        val shorts = ShortArray(sampleCount)
        for (index in raw.indices) {
            val normalized = raw[index] * normalization
            // softLimit already stays below 0.99 in magnitude; the coerce only bounds the result
            // for the Short conversion.
            val shaped = softLimit(normalized).coerceIn(-1.0, 1.0)
            // Truncates toward zero; a 0.99 peak becomes about 32439.
            shorts[index] = (shaped * Short.MAX_VALUE).toInt().toShort()
        }
        return shorts
    }

    private fun pianoWaveValue(time: Double, frequency: Double, zone: String): Double {
        // Linear fade-in over 6 ms, roughly 265 samples, to avoid a click at onset.
        val attack = (time / 0.006).coerceIn(0.0, 1.0)
        val fundamentalDecay = when (zone) {
            "low" -> 2.35
            "mid" -> 3.05
            else -> 3.6
        }
        val overtoneDecay = when (zone) {
            "low" -> 6.2
            "mid" -> 7.4
            else -> 8.5
        }
        // Partials sit at slightly stretched multiples such as 2.01 and 3.02, each with its own
        // exponential decay. Low notes decay slowest: at the end of the note the fundamental is at
        // exp(-2.35*1.35), about 0.04.
        val fundamental = sin(2.0 * PI * frequency * time) * exp(-fundamentalDecay * time)
        val firstOvertone = sin(2.0 * PI * frequency * 2.01 * time) * 0.54 * exp(-overtoneDecay * time)
        val secondOvertone = sin(2.0 * PI * frequency * 3.02 * time) * 0.30 * exp(-overtoneDecay * time)
        val thirdOvertone = sin(2.0 * PI * frequency * 4.00 * time) * 0.18 * exp(-10.5 * time)
        val brightHammer = sin(2.0 * PI * frequency * 5.01 * time) * 0.10 * exp(-12.0 * time)
        val hammerNoise = sin(2.0 * PI * frequency * 6.80 * time) * exp(-90.0 * time) * 0.16
        val pianoTone = fundamental + firstOvertone + secondOvertone + thirdOvertone + brightHammer + hammerNoise
        return pianoTone * attack
    }

    /**
     * Identity up to 0.90; above that the tanh knee squeezes the magnitude into 0.90..0.99.
     * Example: 1.209 maps to 0.90 + 0.09*tanh(3.43), about 0.990.
     */
    private fun softLimit(value: Double): Double {
        val amount = abs(value)
        val limited = if (amount <= SOFT_LIMIT_START) {
            amount
        } else {
            SOFT_LIMIT_START + SOFT_LIMIT_RANGE * tanh((amount - SOFT_LIMIT_START) / SOFT_LIMIT_RANGE)
        }
        return if (value < 0.0) -limited else limited
    }

    /**
     * Writes a 44-byte PCM header for mono 16-bit audio, so byte rate is SAMPLE_RATE*2 and block
     * align is 2, followed by the samples. For 59535 samples the data size is 119070 and the RIFF
     * size is 119106.
     */
    private fun writeWav(file: File, samples: ShortArray) {
        FileOutputStream(file).use { output ->
            val dataSize = samples.size * 2
            output.write("RIFF".toByteArray(Charsets.US_ASCII))
            output.writeIntLe(36 + dataSize)
            output.write("WAVE".toByteArray(Charsets.US_ASCII))
            output.write("fmt ".toByteArray(Charsets.US_ASCII))
            output.writeIntLe(16)
            output.writeShortLe(1)
            output.writeShortLe(1)
            output.writeIntLe(SAMPLE_RATE)
            output.writeIntLe(SAMPLE_RATE * 2)
            output.writeShortLe(2)
            output.writeShortLe(16)
            output.write("data".toByteArray(Charsets.US_ASCII))
            output.writeIntLe(dataSize)
            // toInt sign-extends, but writeShortLe emits only the low 16 bits, which keeps two's
            // complement.
            samples.forEach { sample -> output.writeShortLe(sample.toInt()) }
        }
    }

    /**
     * Least significant byte first, as WAV requires.
     */
    private fun FileOutputStream.writeIntLe(value: Int) {
        write(value and 0xff)
        write((value shr 8) and 0xff)
        write((value shr 16) and 0xff)
        write((value shr 24) and 0xff)
    }

    private fun FileOutputStream.writeShortLe(value: Int) {
        write(value and 0xff)
        write((value shr 8) and 0xff)
    }
}
