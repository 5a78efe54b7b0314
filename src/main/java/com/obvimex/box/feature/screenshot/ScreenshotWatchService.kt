/*
 * Watches the device image collection for new screenshots and exports a framed copy of each one,
 * using the phone frame currently selected in PhoneFrameRepository. onCreate runs the service in
 * the foreground, registers a ContentObserver and seeds a date watermark. Later, both
 * onStartCommand and each observer change launch processRecentScreenshots on an IO scope. A mutex
 * makes those passes run one at a time. Each pass queries screenshots added since the watermark,
 * skips ones already handled, pending or produced by this app, then persists the output URIs, the
 * watermark and the handled ids to preferences. The companion start, stop and sync functions are
 * how callers turn the watcher on or off.
 */
package com.obvimex.box.feature.screenshot

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.MediaStore
import android.app.Service
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvimex.box.R
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.common.autoFrameScreenshotsEnabled
import com.obvimex.box.core.common.lastCanvasStyle
import com.obvimex.box.core.common.lastExportedImageUri
import com.obvimex.box.core.common.lastFrameName
import com.obvimex.box.core.common.lastSourceImageUri
import com.obvimex.box.core.common.lastWatchedScreenshotDateAdded
import com.obvimex.box.core.common.processedScreenshotIds
import com.obvimex.box.core.common.screenshotCanvasCustomColor
import com.obvimex.box.core.common.screenshotCaptionSubtitle
import com.obvimex.box.core.controlpanel.IcyBoxControlPanelRegistrar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ScreenshotWatchService : Service() {
    /**
     * SupervisorJob keeps the scope alive if one pass throws, so later observer events still run.
     * onDestroy cancels the scope, which stops any pass still running.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single screenshot usually fires several onChange calls. Without this lock, two passes
     * could read the same processed list and export the same image twice.
     */
    private val processingMutex = Mutex()
    private var observer: ContentObserver? = null
    private lateinit var preferences: SharedPreferencesManager
    private lateinit var repository: PhoneFrameRepository
    private val gson = Gson()
    /**
     * Captures the generic List<String> type so Gson can deserialize the persisted id list.
     */
    private val processedIdsType = object : TypeToken<List<String>>() {}.type

    override fun onCreate() {
        super.onCreate()
        preferences = SharedPreferencesManager.getInstance(this)
        repository = PhoneFrameRepository.getInstance(this)
        ensureNotificationChannel()
        // Called early in onCreate because a service started through startForegroundService must
        // promote itself to the foreground soon after starting.
        startForeground(NotificationId, buildNotification())
        registerObserver()
        // DATE_ADDED is in seconds, so the watermark is seeded with the current epoch seconds.
        // This keeps screenshots that existed before the first start from being framed.
        if (preferences.lastWatchedScreenshotDateAdded == 0L) {
            preferences.lastWatchedScreenshotDateAdded = System.currentTimeMillis() / 1000L
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stops the service if the feature is off or image read permission was revoked.
        // START_NOT_STICKY keeps the system from restarting it.
        if (!preferences.autoFrameScreenshotsEnabled || !hasImageReadPermission(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Running a pass on every start catches screenshots added while the service was not
        // running, as long as they are newer than the watermark.
        serviceScope.launch { processRecentScreenshots() }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        observer?.let { contentResolver.unregisterContentObserver(it) }
        observer = null
        serviceScope.cancel()
        super.onDestroy()
    }

    private fun registerObserver() {
        if (observer != null) return
        // The callback only launches a coroutine, so the main-thread handler is never blocked by
        // queries or exports.
        observer = object : ContentObserver(mainHandler) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                serviceScope.launch { processRecentScreenshots() }
            }
        }
        // Passing true also delivers changes for per-item URIs beneath the collection URI.
        contentResolver.registerContentObserver(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            true,
            observer!!
        )
    }

    private suspend fun processRecentScreenshots() {
        processingMutex.withLock {
            // Returning from inside withLock still releases the mutex.
            if (!preferences.autoFrameScreenshotsEnabled) return

            val template = repository.selectedFrame() ?: return
            val processed = processedIds().toMutableList()
            val screenshots = queryLatestScreenshots()

            var changed = false
            for (item in screenshots) {
                val id = item.id.toString()
                // An item whose export fails is not added to processed. It is retried on later
                // passes while its date stays inside the query window.
                if (id in processed || item.isPending || isIcyBoxOutput(item)) continue

                val exported = PhoneFrameExporter.export(
                    this,
                    item.uri,
                    template,
                    CanvasStyle.fromLabel(preferences.lastCanvasStyle),
                    true,
                    true,
                    preferences.screenshotCaptionSubtitle,
                    preferences.screenshotCanvasCustomColor
                )

                exported.getOrNull()?.let { output ->
                    PhoneFrameRepository.grantRead(this, item.uri)
                    PhoneFrameRepository.grantRead(this, output)
                    preferences.lastSourceImageUri = item.uri.toString()
                    preferences.lastExportedImageUri = output.toString()
                    preferences.lastFrameName = template.name
                    // maxOf keeps the watermark from moving backwards if items finish out of date
                    // order.
                    preferences.lastWatchedScreenshotDateAdded =
                        maxOf(preferences.lastWatchedScreenshotDateAdded, item.dateAdded)
                    processed += id
                    // Persisted after every success, so a crash partway through the loop does not
                    // redo finished items. Only the newest 120 ids are kept: with 121 entries, the
                    // oldest is dropped.
                    preferences.processedScreenshotIds = gson.toJson(processed.takeLast(MaxProcessedIds))
                    changed = true
                }
            }

            if (changed) {
                // The panel is refreshed once per pass, not once per export.
                refreshPanelSoon()
            }
        }
    }

    private fun queryLatestScreenshots(): List<ScreenshotItem> {
        // Uses 3 seconds of slack around the watermark. For example, a watermark of 1000 queries
        // DATE_ADDED >= 997, so items with the same second are not missed. The processed ids keep
        // those items from being framed twice.
        val minDateAdded = (preferences.lastWatchedScreenshotDateAdded - 3L).coerceAtLeast(0L)

        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.RELATIVE_PATH,
            MediaStore.Images.Media.IS_PENDING
        )

        val result = mutableListOf<ScreenshotItem>()
        contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection,
            "${MediaStore.Images.Media.DATE_ADDED} >= ?",
            arrayOf(minDateAdded.toString()),
            "${MediaStore.Images.Media.DATE_ADDED} DESC"
        )?.use { cursor ->
            val idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            val nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
            val dateIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)
            val pathIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH)
            val pendingIndex = cursor.getColumnIndex(MediaStore.Images.Media.IS_PENDING)
            // Rows come newest first, so this keeps at most the 20 newest matching screenshots.
            // Rows rejected by looksLikeScreenshot do not count toward the limit.
            while (cursor.moveToNext() && result.size < QueryLimit) {
                val id = cursor.getLong(idIndex)
                val name = cursor.getString(nameIndex).orEmpty()
                val relativePath = cursor.getString(pathIndex).orEmpty()
                val dateAdded = cursor.getLong(dateIndex)
                // If the IS_PENDING column is missing, getColumnIndex returns -1 and the item is
                // treated as not pending.
                val isPending = pendingIndex >= 0 && cursor.getInt(pendingIndex) == 1
                if (!looksLikeScreenshot(name, relativePath)) continue
                result += ScreenshotItem(
                    id = id,
                    uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id.toString()),
                    displayName = name,
                    relativePath = relativePath,
                    dateAdded = dateAdded,
                    isPending = isPending
                )
            }
        }
        // Reorders the items oldest first, so exports and watermark updates move forward in time.
        return result.sortedBy { it.dateAdded }
    }

    private fun processedIds(): List<String> {
        // Blank storage becomes an empty JSON array. Malformed JSON, or a null result that fails
        // the List cast, falls back to an empty list.
        return runCatching {
            gson.fromJson<List<String>>(
                preferences.processedScreenshotIds.ifBlank { "[]" },
                processedIdsType
            )
        }.getOrDefault(emptyList())
    }

    private fun looksLikeScreenshot(name: String, path: String): Boolean {
        // A row matches if its folder path contains Screenshots, or its file name contains the
        // English word or one of two further name markers.
        return path.contains("Screenshots", ignoreCase = true) ||
                name.contains("Screenshot", ignoreCase = true) ||
                name.contains("截屏", ignoreCase = true) ||
                name.contains("截图", ignoreCase = true)
    }

    private fun isIcyBoxOutput(item: ScreenshotItem): Boolean {
        // Backslashes are normalized so the folder check works with either separator.
        val normalized = item.relativePath.replace('\\', '/')
        return normalized.contains("Pictures/icybox", ignoreCase = true) ||
                IgnoredOutputPrefixes.any { item.displayName.startsWith(it, ignoreCase = true) }
    }

    private fun refreshPanelSoon() {
        // The panel update is posted to the main thread, because the caller runs on an IO
        // coroutine.
        mainHandler.post {
            IcyBoxControlPanelRegistrar.registerOrUpdatePanel(this, "icybox_framed_screenshot")
        }
    }

    private fun ensureNotificationChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        // Low importance keeps the persistent notification quiet.
        manager?.createNotificationChannel(
            NotificationChannel(
                ChannelId,
                "冰云带框截图自动套框",
                NotificationManager.IMPORTANCE_LOW
            )
        )
    }

    private fun buildNotification(): Notification {
        return Notification.Builder(this, ChannelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("冰云带框截图自动套框已开启")
            .setContentText("手动截图后会自动生成当前机型的带框图")
            .setOngoing(true)
            .build()
    }

    private data class ScreenshotItem(
        val id: Long,
        val uri: Uri,
        val displayName: String,
        val relativePath: String,
        val dateAdded: Long,
        val isPending: Boolean
    )

    companion object {
        private const val ChannelId = "icybox_screenshot_watch"
        private const val NotificationId = 2307
        private const val QueryLimit = 20
        private const val MaxProcessedIds = 120
        private val IgnoredOutputPrefixes = listOf("icybox_frame_", "icybox_preset_")

        /**
         * Lets a settings toggle forward its new value directly to start or stop.
         */
        fun sync(context: Context, enabled: Boolean) {
            if (enabled) start(context) else stop(context)
        }

        fun start(context: Context) {
            // Without permission, start does nothing. onStartCommand checks the permission again,
            // in case it is revoked after the service starts.
            if (!hasImageReadPermission(context)) return
            ContextCompat.startForegroundService(context, Intent(context, ScreenshotWatchService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ScreenshotWatchService::class.java))
        }

        fun hasImageReadPermission(context: Context): Boolean {
            // Android 13 (TIRAMISU) replaced broad storage reads with the image-specific media
            // permission.
            val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                android.Manifest.permission.READ_MEDIA_IMAGES
            } else {
                android.Manifest.permission.READ_EXTERNAL_STORAGE
            }
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }
    }
}
