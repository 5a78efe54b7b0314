/*
 * Runs a blocking network speed test (latency, then download, then upload) against a configurable
 * HTTP server and keeps every result in a JSON history stored through SharedPreferencesManager. A
 * run is guarded by a running flag: runFullTest claims the flag itself, while other callers call
 * tryBeginRun first and then runStartedFullTest, which clears the flag in a finally block. A phase
 * that throws is recorded as a failure and replaced by zero values, so it does not stop the later
 * phases. The result is cached in memory and then put at the front of the history, and history
 * reads sort newest first.
 */
package com.obvimex.box.feature.speedtest

import android.content.Context
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.common.speedTestHistoryJson
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

object IcySpeedTester {
    private const val DEFAULT_BASE_URL = "https://speed.cloudflare.com/"
    // The default-preferences key "speed_test_base_url" points the test at another server.
    private const val KEY_BASE_URL = "speed_test_base_url"
    /**
     * The server is asked for this many bytes, but the download also stops at
     * MAX_DOWNLOAD_TEST_DURATION_MS, whichever comes first.
     */
    private const val DOWNLOAD_TEST_BYTES = 25_000_000L
    private const val UPLOAD_TEST_BYTES = 12_000_000L
    private const val CONNECT_TIMEOUT_MS = 4_000
    private const val READ_TIMEOUT_MS = 10_000
    private const val MAX_DOWNLOAD_TEST_DURATION_MS = 8_000L
    private const val MAX_UPLOAD_TEST_DURATION_MS = 8_000L
    private const val BITS_PER_BYTE = 8.0
    private const val MILLIS_PER_SECOND = 1_000.0
    private const val BITS_PER_MEGABIT = 1_000_000.0
    private const val BYTES_PER_MEGABYTE = 1_000_000.0
    private val gson = Gson()
    /**
     * Gson needs this TypeToken to build a list of IcySpeedTestResult, because the generic type is
     * erased at runtime; without it the elements would not be read as IcySpeedTestResult.
     */
    private val resultListType: Type = object : TypeToken<List<IcySpeedTestResult>>() {}.type
    /**
     * runLock guards only the running flag, and historyLock makes each read-modify-write of the
     * stored history atomic, so an append and a delete running at the same time cannot drop each
     * other's changes.
     */
    private val runLock = Any()
    private val historyLock = Any()

    /**
     * Volatile lets isRunning see the latest value on any thread without taking runLock.
     */
    @Volatile
    private var running = false

    /**
     * This placeholder with id "empty" is shown until a run finishes or a delete replaces it, and
     * it is kept only in memory.
     */
    @Volatile
    private var lastResultCache: IcySpeedTestResult =
        IcySpeedTestResult(false, 0f, 0, 0, "尚未测速", testedAtMillis = 0L, id = "empty")

    fun lastResult(): IcySpeedTestResult = lastResultCache

    val isRunning: Boolean
        get() = running

    /**
     * The check and the set happen under one lock, so only one caller gets true. A caller that
     * gets true must follow with runStartedFullTest, or the flag stays set.
     */
    fun tryBeginRun(): Boolean = synchronized(runLock) {
        if (running) {
            false
        } else {
            running = true
            true
        }
    }

    private fun finishRun() {
        synchronized(runLock) { running = false }
    }

    /** 调用方需先成功 [tryBeginRun]；结束后释放运行标记 */
    fun runStartedFullTest(context: Context): IcySpeedTestResult = try {
        runFullTestInternal(context)
    } finally {
        finishRun()
    }

    /**
     * The newest stored result wins, and the in-memory cache is used only when the history is
     * empty or cannot be parsed.
     */
    fun lastResult(context: Context): IcySpeedTestResult =
        history(context).firstOrNull() ?: lastResultCache

    /**
     * A blank stored string, a JSON null or a parse error all give an empty list instead of
     * throwing, and the sort by testedAtMillis makes the stored order irrelevant.
     */
    fun history(context: Context): List<IcySpeedTestResult> {
        val prefs = SharedPreferencesManager.getInstance(context)
        return runCatching {
            val raw = prefs.speedTestHistoryJson
            gson.fromJson<List<IcySpeedTestResult>?>(raw.ifBlank { "[]" }, resultListType)
        }.getOrElse { emptyList() }.orEmpty().sortedByDescending { it.testedAtMillis }
    }

    /**
     * Every entry with a matching id is removed, and the cache falls back to the newest remaining
     * entry or to the placeholder.
     */
    fun deleteResult(context: Context, resultId: String) {
        synchronized(historyLock) {
            val remaining = history(context).filterNot { it.id == resultId }
            writeHistory(context, remaining)
            lastResultCache = remaining.firstOrNull() ?: IcySpeedTestResult(false, 0f, 0, 0, "尚未测速", testedAtMillis = 0L, id = "empty")
        }
    }

    fun runDownloadTest(context: Context): IcySpeedTestResult = runFullTest(context)

    /**
     * Locale.US keeps the dot as the decimal separator, so 94.5f gives "94.50 Mbps"; a zero or
     * negative value gives "-- Mbps".
     */
    internal fun formatMbps(mbps: Float): String = if (mbps > 0f) {
        String.format(Locale.US, "%.2f Mbps", mbps)
    } else {
        "-- Mbps"
    }

    /**
     * Uses decimal megabytes: 25,000,000 bytes gives "25.00 MB".
     */
    internal fun formatMegabytes(bytes: Long): String =
        String.format(Locale.US, "%.2f MB", bytes / BYTES_PER_MEGABYTE)

    /**
     * 同步执行完整测速；已有测速在进行时直接返回最近一次结果。
     */
    fun runFullTest(context: Context): IcySpeedTestResult {
        // A second caller does not wait for the run in progress and gets the latest stored result
        // instead.
        if (!tryBeginRun()) {
            return lastResult(context)
        }
        return runStartedFullTest(context)
    }

    private fun runFullTestInternal(context: Context): IcySpeedTestResult {
        val started = System.nanoTime()
        val failures = mutableListOf<SegmentFailure>()
        // The paths are appended straight to this value, so a configured base URL needs a trailing
        // slash; a blank value falls back to the default.
        val baseUrl = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
            .getString(KEY_BASE_URL, null)?.takeIf { it.isNotBlank() } ?: DEFAULT_BASE_URL

        // A latency of 0 marks this phase as failed, because a successful measurement is at least
        // 1 ms.
        val latency = runCatching { measureLatency(baseUrl) }
            .getOrElse { error ->
                failures += SegmentFailure("延迟", error.message ?: "连接失败")
                0L
            }
        val download = runCatching { measureDownload(baseUrl) }
            .getOrElse { error ->
                failures += SegmentFailure("下行", error.message ?: "下载失败")
                TransferMeasurement(0f, 0, 0)
            }
        val upload = runCatching { measureUpload(baseUrl) }
            .getOrElse { error ->
                failures += SegmentFailure("上行", error.message ?: "上传失败")
                TransferMeasurement(0f, 0, 0)
            }

        // The total spans all three phases, and the minimum of 1 ms keeps it from being zero.
        val totalDurationMillis = ((System.nanoTime() - started) / 1_000_000L).coerceAtLeast(1)
        val hasAnySuccess = latency > 0L || download.bytes > 0L || upload.bytes > 0L
        // For example, if only the download throws, the message becomes "测速部分完成：下行失败". If every
        // phase throws, the first failure's message is shown.
        val message = when {
            hasAnySuccess && failures.isEmpty() -> "测速完成"
            hasAnySuccess -> "测速部分完成：" + failures.joinToString("、") { it.name } + "失败"
            failures.isNotEmpty() -> "测速失败：" + failures.first().message
            else -> "测速失败：网络不可用"
        }
        val result = IcySpeedTestResult(
            success = hasAnySuccess,
            downloadMbps = download.mbps,
            downloadedBytes = download.bytes,
            durationMillis = totalDurationMillis,
            message = message,
            downloadDurationMillis = download.durationMillis,
            uploadMbps = upload.mbps,
            uploadedBytes = upload.bytes,
            uploadDurationMillis = upload.durationMillis,
            latencyMillis = latency
        )
        // The cache is set before the history write, so lastResult() already returns this run if
        // persisting throws.
        lastResultCache = result
        appendResult(context, result)
        return result
    }

    private fun measureLatency(baseUrl: String): Long {
        val started = System.nanoTime()
        // The measured time covers connection setup, sending the request and receiving the first
        // byte, so it is more than a single round trip.
        val connection = (URL("${baseUrl}__down?bytes=1").openConnection() as HttpURLConnection)
        try {
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.useCaches = false
            connection.inputStream.use { input ->
                input.read(ByteArray(1))
            }
            // The minimum of 1 ms keeps a success from looking like the 0 that marks a failure.
            return ((System.nanoTime() - started) / 1_000_000L).coerceAtLeast(1)
        } finally {
            connection.disconnect()
        }
    }

    private fun measureDownload(baseUrl: String): TransferMeasurement {
        val connection = (URL("${baseUrl}__down?bytes=$DOWNLOAD_TEST_BYTES").openConnection() as HttpURLConnection)
        try {
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.useCaches = false
            var transferred = 0L
            // Zero means no data has arrived yet. Timing starts at the first byte, so connection
            // setup is not counted in the throughput.
            var firstDataNano = 0L
            var durationMillis = 0L
            connection.inputStream.use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val count = input.read(buffer)
                    if (count <= 0) break
                    if (firstDataNano == 0L) {
                        firstDataNano = System.nanoTime()
                    }
                    transferred += count.toLong()
                    // On a link that delivers 1,000,000 bytes per second, the loop stops after
                    // about 8,000,000 bytes.
                    if ((System.nanoTime() - firstDataNano) / 1_000_000L >= MAX_DOWNLOAD_TEST_DURATION_MS) {
                        break
                    }
                }
                // If no bytes arrive, durationMillis stays 0 and calculateMbps returns 0.
                if (firstDataNano > 0L) {
                    durationMillis = ((System.nanoTime() - firstDataNano) / 1_000_000L).coerceAtLeast(1)
                }
            }
            return TransferMeasurement(
                mbps = calculateMbps(transferred, durationMillis),
                bytes = transferred,
                durationMillis = durationMillis
            )
        } finally {
            connection.disconnect()
        }
    }

    private fun measureUpload(baseUrl: String): TransferMeasurement {
        val connection = (URL("${baseUrl}__up").openConnection() as HttpURLConnection)
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.useCaches = false
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/octet-stream")
            // Chunked mode sends the body as it is written, without a declared length, so the loop
            // can stop early on the time cap.
            connection.setChunkedStreamingMode(DEFAULT_BUFFER_SIZE)

            val buffer = ByteArray(DEFAULT_BUFFER_SIZE) { index -> (index * 31 and 0xff).toByte() }
            var transferred = 0L
            var started = 0L
            connection.outputStream.use { output ->
                started = System.nanoTime()
                while (transferred < UPLOAD_TEST_BYTES) {
                    val current = System.nanoTime()
                    // The time is checked only between writes, so a write that blocks can carry
                    // the upload past the cap.
                    if ((current - started) / 1_000_000L >= MAX_UPLOAD_TEST_DURATION_MS) {
                        break
                    }
                    // The last write is shortened so the total never goes over UPLOAD_TEST_BYTES.
                    // With an 8192-byte buffer, 1464 full writes reach 11,993,088 bytes, and a
                    // final write of 6912 completes the 12,000,000.
                    val writeSize = minOf(buffer.size.toLong(), UPLOAD_TEST_BYTES - transferred).toInt()
                    output.write(buffer, 0, writeSize)
                    transferred += writeSize.toLong()
                }
                output.flush()
            }

            // 耗时包含等待服务端响应的时间
            val status = connection.responseCode
            val elapsedMillis = if (started > 0L) {
                ((System.nanoTime() - started) / 1_000_000L).coerceAtLeast(1)
            } else {
                0L
            }
            // A non-2xx status turns the upload into a recorded failure, even though the bytes
            // were sent.
            if (status !in 200..299) {
                throw IllegalStateException("上传测速响应异常：$status")
            }
            return TransferMeasurement(
                mbps = calculateMbps(transferred, elapsedMillis),
                bytes = transferred,
                durationMillis = elapsedMillis
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * For example, 25,000,000 bytes in 8,000 ms is 200,000,000 bits over 8 s, which is 25,000,000
     * bits per second, or 25.0 Mbps.
     */
    internal fun calculateMbps(bytes: Long, durationMillis: Long): Float {
        if (bytes <= 0L || durationMillis <= 0L) return 0f
        val bitsPerSecond = bytes * BITS_PER_BYTE / (durationMillis / MILLIS_PER_SECOND)
        return (bitsPerSecond / BITS_PER_MEGABIT).toFloat()
    }

    private fun appendResult(context: Context, result: IcySpeedTestResult) {
        synchronized(historyLock) {
            // The new result goes first, and the whole list is serialized again on every write.
            val next = listOf(result) + history(context)
            writeHistory(context, next)
        }
    }

    private fun writeHistory(context: Context, results: List<IcySpeedTestResult>) {
        val prefs = SharedPreferencesManager.getInstance(context)
        prefs.speedTestHistoryJson = gson.toJson(results)
    }

    /**
     * Failed phases use zeros here, so a failed phase reports 0 Mbps, 0 bytes and 0 ms.
     */
    private data class TransferMeasurement(
        val mbps: Float,
        val bytes: Long,
        val durationMillis: Long
    )

    private data class SegmentFailure(
        val name: String,
        val message: String
    )
}
