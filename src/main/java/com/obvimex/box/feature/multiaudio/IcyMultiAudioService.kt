package com.obvimex.box.feature.multiaudio

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import kotlin.math.abs

/**
 * 多路音频分发：用系统播放捕获（需要录屏授权）采集手机正在播放的媒体音频，
 * 再为每个已启用的输出设备各开一个 AudioTrack 同时播放。扬声器和听筒走通信设备接口。
 * 通话、DRM 和禁止捕获的 App 不在捕获范围内。
 */
class IcyMultiAudioService : Service() {

    companion object {
        private const val TAG = "IcyMultiAudioService"
        private const val CHANNEL_ID = "icy_multi_audio"
        private const val NOTIFICATION_ID = 0x3A0
        private const val EXTRA_RESULT_CODE = "result_code"
        private const val EXTRA_RESULT_DATA = "result_data"
        private const val SAMPLE_RATE = 48_000
        private const val CHUNK_BYTES = 3_840 // 20 ms of 16-bit stereo at 48 kHz
        private const val LEVEL_PUBLISH_INTERVAL_MS = 200L

        @Volatile
        private var instance: IcyMultiAudioService? = null

        /**
         * Starts capture with the result of the screen-capture consent
         * ([MediaProjectionManager.createScreenCaptureIntent]); false when consent was refused or
         * the system refuses the foreground start.
         */
        fun start(context: Context, resultCode: Int, resultData: Intent?): Boolean {
            if (resultCode != Activity.RESULT_OK || resultData == null) return false
            val appContext = context.applicationContext
            return runCatching {
                ContextCompat.startForegroundService(
                    appContext,
                    Intent(appContext, IcyMultiAudioService::class.java)
                        .putExtra(EXTRA_RESULT_CODE, resultCode)
                        .putExtra(EXTRA_RESULT_DATA, resultData)
                )
            }.onFailure { Log.w(TAG, "Unable to start multi audio service", it) }.isSuccess
        }

        fun stop(context: Context) {
            context.applicationContext.stopService(Intent(context.applicationContext, IcyMultiAudioService::class.java))
        }

        /** Re-opens the outputs after the enabled set changed; no-op when not running. */
        fun refreshRoutes() {
            instance?.restartLoop()
        }
    }

    private var projection: MediaProjection? = null
    private var worker: Thread? = null
    @Volatile
    private var active = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        val resultCode = intent?.getIntExtra(EXTRA_RESULT_CODE, Activity.RESULT_CANCELED) ?: Activity.RESULT_CANCELED
        val resultData = intent?.let { IntentCompat.getParcelableExtra(it, EXTRA_RESULT_DATA, Intent::class.java) }
        val granted = resultData?.let { data ->
            runCatching {
                getSystemService(MediaProjectionManager::class.java)?.getMediaProjection(resultCode, data)
            }.getOrNull()
        }
        if (granted == null) {
            // Without a projection there is nothing to capture; a restarted service has no consent.
            IcyMultiAudioController.updateStatus(this, false, 0, 0, "未获得音频捕获授权")
            stopSelf()
            return START_NOT_STICKY
        }
        projection?.stop()
        projection = granted
        restartLoop()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopLoop()
        projection?.stop()
        projection = null
        instance = null
        IcyMultiAudioController.updateStatus(this, false, 0, 0, "已停止")
        super.onDestroy()
    }

    @Synchronized
    private fun restartLoop() {
        stopLoop()
        val currentProjection = projection ?: return
        active = true
        worker = Thread({ runLoop(currentProjection) }, "IcyMultiAudio").also { it.start() }
    }

    @Synchronized
    private fun stopLoop() {
        active = false
        worker?.let { thread ->
            thread.interrupt()
            runCatching { thread.join(2_000L) }
        }
        worker = null
        getSystemService(AudioManager::class.java)?.let { manager -> runCatching { manager.clearCommunicationDevice() } }
    }

    private fun runLoop(projection: MediaProjection) {
        val outputs = IcyMultiAudioController.enabledOutputDeviceInfos(this)
        if (outputs.isEmpty()) {
            IcyMultiAudioController.updateStatus(this, true, 0, 0, "没有已启用的输出设备")
            return
        }
        val record = runCatching { createCapture(projection) }.getOrElse { error ->
            Log.w(TAG, "Unable to create playback capture", error)
            IcyMultiAudioController.updateStatus(this, true, 0, 0, "无法捕获系统音频")
            return
        }
        val tracks = outputs.mapNotNull { device -> runCatching { createTrack(device) }.getOrNull() }
        try {
            record.startRecording()
            tracks.forEach { it.play() }
            IcyMultiAudioController.updateStatus(this, true, tracks.size, 0, "正在分发到 ${tracks.size} 个输出")
            val chunk = ByteArray(CHUNK_BYTES)
            var lastPublishAt = 0L
            while (active) {
                val read = record.read(chunk, 0, chunk.size)
                if (read < 0) {
                    IcyMultiAudioController.updateStatus(this, true, tracks.size, 0, "音频捕获中断（$read）")
                    break
                }
                if (read == 0) continue
                tracks.forEach { it.write(chunk, 0, read) }
                val now = SystemClock.elapsedRealtime()
                if (now - lastPublishAt >= LEVEL_PUBLISH_INTERVAL_MS) {
                    lastPublishAt = now
                    IcyMultiAudioController.updateStatus(
                        this, true, tracks.size, peakPercent(chunk, read), "正在分发到 ${tracks.size} 个输出"
                    )
                }
            }
        } finally {
            runCatching { record.stop() }
            record.release()
            tracks.forEach { track ->
                runCatching { track.stop() }
                track.release()
            }
        }
    }

    private fun createCapture(projection: MediaProjection): AudioRecord {
        val config = AudioPlaybackCaptureConfiguration.Builder(projection)
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
            .build()
        return AudioRecord.Builder()
            .setAudioPlaybackCaptureConfig(config)
            .setAudioFormat(pcmFormat(AudioFormat.CHANNEL_IN_STEREO))
            .setBufferSizeInBytes(CHUNK_BYTES * 4)
            .build()
    }

    /**
     * The app's own tracks are excluded from capture, or they would be captured and sent out
     * again. Speaker and earpiece are reached through the communication device.
     */
    private fun createTrack(device: AudioDeviceInfo): AudioTrack {
        val builtIn = IcyMultiAudioController.isBuiltInCommunicationRoute(device)
        if (builtIn) {
            IcyMultiAudioController.communicationDeviceFor(this, IcyMultiAudioController.keyFor(device))?.let { target ->
                getSystemService(AudioManager::class.java)?.setCommunicationDevice(target)
            }
        }
        val attributes = AudioAttributes.Builder()
            .setUsage(if (builtIn) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_NONE)
            .build()
        return AudioTrack.Builder()
            .setAudioAttributes(attributes)
            .setAudioFormat(pcmFormat(AudioFormat.CHANNEL_OUT_STEREO))
            .setBufferSizeInBytes(CHUNK_BYTES * 4)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
            .also { it.setPreferredDevice(device) }
    }

    private fun peakPercent(buffer: ByteArray, length: Int): Int {
        var peak = 0
        var index = 0
        while (index + 1 < length) {
            val sample = ((buffer[index + 1].toInt() shl 8) or (buffer[index].toInt() and 0xFF)).toShort().toInt()
            peak = maxOf(peak, abs(sample))
            index += 2
        }
        return peak * 100 / Short.MAX_VALUE
    }

    private fun pcmFormat(channelMask: Int): AudioFormat = AudioFormat.Builder()
        .setSampleRate(SAMPLE_RATE)
        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
        .setChannelMask(channelMask)
        .build()

    private fun createNotification(): Notification {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "多路音频", NotificationManager.IMPORTANCE_LOW)
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("icyliveX")
            .setContentText("多路音频分发运行中")
            .setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()
    }
}
