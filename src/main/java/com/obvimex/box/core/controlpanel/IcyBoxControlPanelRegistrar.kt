/*
 * Keeps the host's control panels in step with the toolbox. Each entry in panelSources pairs a
 * panel id with a visibility test on SharedPreferencesManager and two builders. Requests are
 * merged in a keyed queue and drained by a single scheduled flushRunnable. The flush reuses or
 * creates an IcyControlPanelClient, stamps each sync with a new revision and records it in
 * inFlight. handlePanelClientResult then accepts, drops or re-queues it with a delay. The build
 * functions read feature repositories and use PanelScope to make localized elements whose actions
 * broadcast to IcyBoxControlPanelReceiver.
 */
package com.obvimex.box.core.controlpanel

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.obvimex.box.api.IcyControlPanelApi
import com.obvimex.box.api.IcyControlPanelClient
import com.obvimex.box.core.common.IcyControlPanelLanguage
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.feature.battery.BatteryChartRenderer
import com.obvimex.box.feature.battery.BatteryRepository
import com.obvimex.box.feature.bluetooth.data.local.BluetoothPopupLocalDataSource
import com.obvimex.box.feature.clipboard.ClipboardMemoryRepository
import com.obvimex.box.feature.colorpicker.IcyEnvironmentColorPicker
import com.obvimex.box.feature.colorpicker.IcySilentCameraColorSampler
import com.obvimex.box.feature.compass.IcyCompassRepository
import com.obvimex.box.feature.gallery.IcyGalleryPanelRenderer
import com.obvimex.box.feature.gallery.IcyGalleryRepository
import com.obvimex.box.feature.haptic.IcyHapticDeviceSession
import com.obvimex.box.feature.nfc.data.local.NfcWallpaperLocalDataSource
import com.obvimex.box.feature.nfc.data.repository.NfcWallpaperRepository
import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlElement
import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlElementType
import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlPanel
import com.obvimex.box.feature.remote.IcyRemoteControl
import com.obvimex.box.feature.remote.IcyRemoteDeviceType
import com.obvimex.box.feature.screenshot.PhoneFrameRepository
import com.obvimex.box.feature.selfnotify.IcySelfNotifyRepository
import com.obvimex.box.feature.speedtest.IcySpeedTester
import com.obvimex.box.feature.statusboard.IcyStatusBoard
import com.obvimex.box.feature.tuner.IcyAudioTuner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Publishes one ICYLiveX control panel per visible toolbox feature through [IcyControlPanelClient].
 *
 * All queue and client state lives on the main thread: the public calls may come from any thread
 * and only post to [mainHandler]. A full sync sends every visible panel and removes the hidden
 * ones; a targeted sync re-sends single panels, debounced and spaced by the sync policy.
 */
object IcyBoxControlPanelRegistrar {
    private const val TAG = "IcyBoxPanelRegistrar"
    /**
     * Queue key for a full sync. Every panel id starts with icybox_, so a full sync and targeted
     * syncs can wait in the queue side by side.
     */
    private const val FULL_SYNC_KEY = "*"
    /**
     * A sync first goes out with attempt 0, and each retryable reply adds one. The reply that
     * would make it 6 gives up, so one sync is sent at most six times.
     */
    private const val MAX_RETRY_ATTEMPTS = 5

    /**
     * Every queue, client and timer change runs on this main-looper handler. postAtTime below uses
     * the same uptime clock as SystemClock.uptimeMillis.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    /** One queued send: every panel when [panelId] is null, otherwise that panel alone. */
    class QueuedPanelSync(
        val panelId: String?,
        val isInteractive: Boolean,
        val interactionId: Long = 0L,
        val attempt: Int = 0
    )

    /** A panel id, the toolbox feature it belongs to, when it shows, and how it is built. */
    private class PanelSource(
        val panelId: String,
        val featureId: String,
        val isVisible: (SharedPreferencesManager) -> Boolean,
        val visiblePanel: (Context) -> () -> ThirdPartyControlPanel,
        val syncPayload: (Context) -> () -> ThirdPartyControlPanel
    )

    /**
     * List order is the panel order in a full sync. The two BATTERY entries share a featureId, so
     * a battery feature refresh re-sends both, and the chart shows only while the battery panel
     * does. visiblePanel feeds full syncs and syncPayload feeds targeted ones. Each takes the
     * context and returns a builder that buildSafely calls later.
     */
    private val panelSources = listOf(
        PanelSource("icybox_weather_wallpaper", "WEATHER_WALLPAPER", { it.isWeatherWallpaperPanelVisible() },
            ::VisiblePanelsWeatherWallpaperSupplier, ::SyncPayloadWeatherWallpaperSupplier),
        PanelSource("icybox_nfc_wallpaper", "NFC_WALLPAPER", { it.isNfcWallpaperPanelVisible() },
            ::VisiblePanelsNfcWallpaperSupplier, ::SyncPayloadNfcWallpaperSupplier),
        PanelSource("icybox_nfc_popup", "NFC_POPUP", { it.isNfcPopupPanelVisible() },
            ::VisiblePanelNfc, ::SyncPayloadNfcPopupSupplier),
        PanelSource("icybox_bluetooth_popup", "BLUETOOTH_POPUP", { it.isBluetoothPopupPanelVisible() },
            ::VisiblePanelBluetooth, ::SyncPayloadBluetoothPopupSupplier),
        PanelSource("icybox_battery", "BATTERY", { it.isBatteryPanelVisible() },
            { context -> { buildBatteryPanel(context) } }, { context -> { buildBatteryPanel(context) } }),
        PanelSource("icybox_battery_chart", "BATTERY",
            { it.isBatteryPanelVisible() && it.getShowBatteryChartPanel() },
            { context -> { buildBatteryChartPanel(context) } }, { context -> { buildBatteryChartPanel(context) } }),
        PanelSource("icybox_framed_screenshot", "FRAMED_SCREENSHOT", { it.isScreenshotPanelVisible() },
            ::VisiblePanelScreenshot, ::SyncPayloadScreenshotSupplier),
        PanelSource("icybox_music_pad", "MUSIC_PAD", { it.isMusicPadPanelVisible() },
            ::VisiblePanelMusicPad, ::SyncPayloadMusicPadSupplier),
        PanelSource("icybox_clipboard", "CLIPBOARD", { it.isClipboardPanelVisible() },
            ::VisiblePanelsClipboardSupplier, ::SyncPayloadClipboardSupplier),
        PanelSource("icybox_gallery", "GALLERY", { it.isGalleryPanelVisible() },
            ::VisiblePanelsGallerySupplier, ::SyncPayloadGallerySupplier),
        PanelSource("icybox_audio_tuner", "AUDIO_TUNER", { it.isAudioTunerPanelVisible() },
            ::VisiblePanelsAudioTunerSupplier, ::SyncPayloadAudioTunerSupplier),
        PanelSource("icybox_remote", "REMOTE", { it.isRemotePanelVisible() },
            ::VisiblePanelsRemoteSupplier, ::SyncPayloadRemoteSupplier),
        PanelSource("icybox_haptic_block", "HAPTIC_BLOCK", { it.isHapticBlockPanelVisible() },
            ::VisiblePanelsHapticBlockSupplier, ::SyncPayloadHapticBlockSupplier),
        PanelSource("icybox_status_board", "STATUS_BOARD", { it.isStatusBoardPanelVisible() },
            ::VisiblePanelsStatusBoardSupplier, ::SyncPayloadStatusBoardSupplier),
        PanelSource("icybox_color_picker", "COLOR_PICKER", { it.isColorPickerPanelVisible() },
            ::VisiblePanelColorPicker, ::SyncPayloadColorPickerSupplier),
        PanelSource("icybox_speed_test", "SPEED_TEST", { it.isSpeedTestPanelVisible() },
            ::VisiblePanelsSpeedTestHistorySupplier, ::SyncPayloadSpeedTestHistorySupplier),
        PanelSource("icybox_self_notify", "SELF_NOTIFY", { it.isSelfNotifyPanelVisible() },
            ::VisiblePanelsSelfNotifyScheduleSupplier, ::SyncPayloadSelfNotifyScheduleSupplier),
        PanelSource("icybox_compass", "COMPASS", { it.isCompassPanelVisible() },
            ::VisiblePanelsCompassSupplier, ::SyncPayloadCompassSupplier)
    )

    /**
     * The application context that panels are built with. attach sets it, and it stays null until
     * the first public call reaches the main thread.
     */
    private var appContext: Context? = null
    /**
     * client and clientContext change together in flush. A client made for another context is
     * unbound and replaced.
     */
    private var client: IcyControlPanelClient? = null
    private var clientContext: Context? = null
    // Keyed by panel id (FULL_SYNC_KEY for a full sync); a newer request replaces a queued one.
    private val queued = LinkedHashMap<String, QueuedPanelSync>()
    /**
     * Holds syncs that were sent and are awaiting a reply, keyed by the client's request id. A
     * reply, a disconnect or a client swap removes them.
     */
    private val inFlight = HashMap<Long, QueuedPanelSync>()
    /**
     * Uptime at which flushRunnable is due; Long.MAX_VALUE means no flush is pending.
     */
    private var flushAtMs = Long.MAX_VALUE
    /**
     * Uptime of the latest targeted send on this client. It is 0 before any, which makes the
     * spacing term in registerOrUpdatePanel negative.
     */
    private var lastTargetedSendAtMs = 0L
    // The host's newest revision from a stale reply; the next revision must be above it.
    private var hostRevisionFloor = 0L
    /**
     * flushAtMs is reset before flushing, so a later scheduleFlush is not skipped against a time
     * that has already passed.
     */
    private val flushRunnable = Runnable {
        flushAtMs = Long.MAX_VALUE
        flush()
    }

    /** Sends every visible panel and removes the hidden ones. */
    fun registerOrUpdate(context: Context) {
        // The application context is taken on the calling thread, so the posted block never holds
        // the caller's Activity or Service.
        val appContext = context.applicationContext
        mainHandler.post {
            attach(appContext)
            // Replaces a queued full sync but leaves queued targeted syncs, which go out in the
            // same flush. A delay of 0 flushes on a coming turn of the main loop.
            queue(QueuedPanelSync(panelId = null, isInteractive = false))
            scheduleFlush(0L)
        }
    }

    /** Re-sends one panel, or removes it when its feature is hidden. */
    fun registerOrUpdatePanel(
        context: Context,
        panelId: String,
        interactive: Boolean = false,
        interactionId: Long = 0L
    ) {
        val appContext = context.applicationContext
        mainHandler.post {
            attach(appContext)
            queue(QueuedPanelSync(panelId, interactive, interactionId))
            // Debounce, and keep targeted sends at least the minimum interval apart.
            val anyInteractive = !queued.values.all(NotInteractiveSync)
            val sinceLastMs = SystemClock.uptimeMillis() - lastTargetedSendAtMs
            scheduleFlush(
                maxOf(
                    icyControlPanelTargetedSyncDebounceMs(anyInteractive),
                    icyControlPanelTargetedSyncMinimumIntervalMs(anyInteractive) - sinceLastMs
                )
            )
        }
    }

    /** Re-sends every panel of a toolbox feature (featureId as in ToolboxFeature.id). */
    fun registerOrUpdateFeaturePanel(context: Context, featureId: String) {
        // Matches ignoring case, so "battery" selects both BATTERY sources and an unknown id
        // queues nothing. These are non-interactive targeted syncs.
        panelSources.filter { it.featureId.equals(featureId, ignoreCase = true) }
            .forEach { registerOrUpdatePanel(context, it.panelId) }
    }

    internal fun handlePanelClientConnected() {
        // Sends what was queued while the bind was pending. With no attached context or an empty
        // queue, flush returns at once.
        flush()
    }

    internal fun handlePanelClientDisconnected() {
        // Requests without a reply are lost with the connection; everything goes again on the
        // next bind.
        if (inFlight.isNotEmpty()) {
            inFlight.clear()
            queue(QueuedPanelSync(panelId = null, isInteractive = false))
        }
    }

    internal fun handlePanelClientResult(result: IcyControlPanelClient.ControlPanelResult) {
        // Replies for unknown ids, including ids cleared by a disconnect or a client swap, are
        // ignored.
        val sync = inFlight.remove(result.requestId) ?: return
        val target = sync.panelId ?: "all panels"
        when (icyControlPanelResultAction(result.code)) {
            IcyControlPanelResultAction.ACCEPT -> Unit
            IcyControlPanelResultAction.RETRY_RATE_LIMITED,
            IcyControlPanelResultAction.RETRY_STALE_REVISION -> {
                // The floor only rises; a reply without a revision reads 0 and leaves it as it is.
                // flush passes the floor into the next revision.
                hostRevisionFloor = maxOf(
                    hostRevisionFloor,
                    result.data.getLong(IcyControlPanelApi.KEY_RESULT_REVISION, 0L)
                )
                val attempt = sync.attempt + 1
                if (attempt > MAX_RETRY_ATTEMPTS) {
                    Log.w(TAG, "Giving up on $target after $attempt attempts: ${result.message}")
                    return
                }
                // The delay comes from the attempt number and the host's retry-after hint, which
                // is 0 when the reply has none.
                val delayMs = icyControlPanelRetryDelayMs(
                    attempt,
                    result.data.getLong(IcyControlPanelApi.KEY_RETRY_AFTER_MS, 0L)
                )
                // The retry goes through queue, so an interactive request queued for the same key
                // in the meantime is kept. Because the panel is built again at flush, the retry
                // carries current data, not the rejected payload.
                mainHandler.postDelayed({
                    queue(QueuedPanelSync(sync.panelId, sync.isInteractive, sync.interactionId, attempt))
                    scheduleFlush(0L)
                }, delayMs)
            }
            IcyControlPanelResultAction.DROP ->
                Log.w(TAG, "Panel host refused $target: code=${result.code} ${result.message}")
        }
    }

    private fun attach(context: Context) {
        // Syncs queued for another application context have no one to go to.
        if (appContext !== context) queued.clear()
        appContext = context
    }

    private fun queue(sync: QueuedPanelSync) {
        val key = sync.panelId ?: FULL_SYNC_KEY
        val previous = queued[key]
        // A queued interactive send stays interactive when a background refresh joins it.
        queued[key] = if (previous != null && previous.isInteractive && !sync.isInteractive) previous else sync
    }

    /** Flushes after delayMs, or earlier if a flush is already due sooner. */
    private fun scheduleFlush(delayMs: Long) {
        val now = SystemClock.uptimeMillis()
        // Negative delays count as 0. Example: with a flush due in 300 ms, a request for 100 ms
        // moves it to 100 ms, while a request for 500 ms leaves the 300 ms flush in place.
        val at = now + delayMs.coerceAtLeast(0L)
        // A flush already due (flushAtMs <= now) may have been dropped with its looper; post anew.
        if (at >= flushAtMs && flushAtMs > now) return
        mainHandler.removeCallbacks(flushRunnable)
        flushAtMs = at
        mainHandler.postAtTime(flushRunnable, at)
    }

    private fun flush() {
        val context = appContext ?: return
        if (queued.isEmpty()) return
        // The client is bound through the application context it was made with.
        val panelClient = client?.takeIf { clientContext === context } ?: IcyControlPanelClient(
            context,
            onResult = PanelClientResultHandler,
            onConnected = PanelClientConnected,
            onDisconnected = PanelClientDisconnected
        ).also {
            client?.unbind()
            // Replies, spacing and revision floor belong to the connection being replaced.
            inFlight.clear()
            lastTargetedSendAtMs = 0L
            hostRevisionFloor = 0L
            client = it
            clientContext = context
        }
        // Syncs stay queued until the client connects. bind is called only when the client is not
        // already bound, and a failed bind leaves the queue for a later flush.
        if (!panelClient.isConnected()) {
            // The queue goes out from handlePanelClientConnected once the host answers the bind.
            if (!panelClient.isBound() && !panelClient.bind()) {
                Log.d(TAG, "Panel host not available; ${queued.size} panel sync(s) kept")
            }
            return
        }
        val prefs = SharedPreferencesManager.getInstance(context)
        // The queue is copied and cleared before sending. A sync whose panel fails to build, or
        // whose send returns false, is neither queued again nor put in inFlight, so no retry
        // follows.
        val syncs = queued.values.toList()
        queued.clear()
        syncs.forEach { sync ->
            val revision = prefs.nextIcyControlPanelSyncRevision(hostRevisionFloor)
            val requestId = panelClient.nextRequestId()
            val flags = if (sync.isInteractive) IcyControlPanelApi.REQUEST_FLAG_INTERACTIVE else 0
            val sent = if (sync.panelId == null) {
                // Example: 12 of the 18 sources are visible and one of them fails to build. Then
                // 11 panels go out and the 6 hidden ids are removed. The failed panel is in
                // neither list, so the host keeps its last state.
                val visible = panelSources.filter { it.isVisible(prefs) }
                val panels = visible.mapNotNull { buildSafely(it.panelId, it.visiblePanel(context)) }
                val removals = panelSources.map { it.panelId } - visible.map { it.panelId }.toSet()
                panelClient.syncPanels(panels, removals, revision, requestId, flags, sync.interactionId)
            } else {
                // Set before building, so removals and failed builds also count toward the
                // spacing.
                lastTargetedSendAtMs = SystemClock.uptimeMillis()
                // An id with no source, or whose feature is hidden, is sent as a removal.
                val source = panelSources.firstOrNull { it.panelId == sync.panelId }
                if (source != null && source.isVisible(prefs)) {
                    // A panel that fails to build keeps its last published state.
                    val panel = buildSafely(source.panelId, source.syncPayload(context)) ?: return@forEach
                    Log.d(TAG, "Panel ${panel.panelId}: ${panel.elements.joinToString(transform = ElementIdLabel)}")
                    panelClient.registerOrUpdatePanel(panel, revision, requestId, flags, sync.interactionId)
                } else {
                    panelClient.removePanel(sync.panelId, revision, requestId, flags, sync.interactionId)
                }
            }
            // Only sends that returned true are tracked for a reply.
            if (sent) inFlight[requestId] = sync
        }
    }

    /**
     * runCatching catches any Throwable from the builder, which is then logged and turned into
     * null. normalized runs only on a panel that was built.
     */
    private fun buildSafely(panelId: String, supplier: () -> ThirdPartyControlPanel): ThirdPartyControlPanel? =
        runCatching(supplier)
            .onFailure { Log.w(TAG, "Unable to build panel $panelId", it) }
            .getOrNull()
            ?.normalized()

    // ---- Panel building -------------------------------------------------------------------

    /** Element factory for one panel: texts in the panel language, actions aimed at the receiver. */
    private class PanelScope(val context: Context, val panelId: String, val featureId: String) {
        val prefs = SharedPreferencesManager.getInstance(context)
        // The language is read once per scope, so every text of one panel uses the same language
        // even if the setting changes during the build.
        val text = PanelTextSelector(prefs.getIcyControlPanelLanguage() == IcyControlPanelLanguage.ENGLISH)

        fun t(chinese: String, english: String): String = text(chinese, english)

        /**
         * Explicit, mutable broadcast so the host's fill-in extras (CHECKED, VALUE, ...) arrive.
         * The data uri keeps one PendingIntent per panel action.
         */
        fun action(action: String): PendingIntent {
            val intent = Intent("com.obvimex.box.action.CONTROL_PANEL")
                .setClass(context, IcyBoxControlPanelReceiver::class.java)
                .setData(Uri.parse("icybox-panel://$panelId/${Uri.encode(action)}"))
                .putExtra("com.obvimex.box.extra.ACTION", action)
                .putExtra("com.obvimex.box.extra.FEATURE_ID", featureId)
            return PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
        }

        // A non-null action string becomes a PendingIntent through action(); null leaves the
        // element without one.
        fun element(
            id: String,
            type: ThirdPartyControlElementType,
            title: String,
            valueText: String? = null,
            subtitle: String? = null,
            action: String? = null,
            checked: Boolean = false
        ) = ThirdPartyControlElement(
            id = id,
            type = type,
            title = title,
            subtitle = subtitle,
            valueText = valueText,
            checked = checked,
            action = action?.let(::action)
        )

        fun info(id: String, title: String, valueText: String?) =
            element(id, ThirdPartyControlElementType.INFO, title, valueText)

        fun button(id: String, title: String, action: String, subtitle: String? = null) =
            element(id, ThirdPartyControlElementType.BUTTON, title, subtitle = subtitle, action = action)

        fun toggle(id: String, title: String, checked: Boolean, action: String) =
            element(id, ThirdPartyControlElementType.TOGGLE, title, action = action, checked = checked)

        // A row carries only its children and has an empty title.
        fun row(id: String, children: List<ThirdPartyControlElement>) =
            ThirdPartyControlElement(id = id, type = ThirdPartyControlElementType.ROW, title = "", children = children)

        // Image elements made here are declared image/png and take no action argument.
        fun image(id: String, uri: Uri, description: String, aspectRatio: Float) = ThirdPartyControlElement(
            id = id,
            type = ThirdPartyControlElementType.IMAGE,
            title = "",
            mediaUri = uri.toString(),
            mediaMimeType = "image/png",
            mediaAspectRatio = aspectRatio,
            mediaContentDescription = description
        )

        // Every panel made here carries the schema version, with its featureId in metadata.
        fun panel(title: String, subtitle: String?, elements: List<ThirdPartyControlElement>) =
            ThirdPartyControlPanel(
                panelId = panelId,
                title = title,
                subtitle = subtitle,
                elements = elements,
                schemaVersion = IcyControlPanelApi.SCHEMA_VERSION,
                metadata = mapOf("featureId" to featureId)
            )
    }

    /**
     * Makes a new SimpleDateFormat on each call, in the default locale, giving text like "03-07
     * 14:05". SimpleDateFormat instances are not shared across threads.
     */
    private fun formatTime(millis: Long, pattern: String = "MM-dd HH:mm"): String =
        SimpleDateFormat(pattern, Locale.getDefault()).format(Date(millis))

    internal fun buildWeatherWallpaperPanel(context: Context): ThirdPartyControlPanel {
        val scope = PanelScope(context, "icybox_weather_wallpaper", "WEATHER_WALLPAPER")
        val prefs = scope.prefs
        // One decimal: 21.46 gives "21.5°C". With the description "Cloudy", the weather row reads
        // "Cloudy 21.5°C"; with both null it reads "--".
        val temperature = prefs.getLastWeatherTemperatureC()?.let { "%.1f°C".format(it) }
        return scope.panel(
            scope.t("冰云实况天气壁纸", "Live weather wallpaper"),
            prefs.getLastWeatherStatusSummary(),
            listOf(
                scope.info("weather_location", scope.t("位置", "Location"), prefs.getLastWeatherLocationName() ?: "--"),
                scope.info(
                    "weather_condition",
                    scope.t("天气", "Weather"),
                    listOfNotNull(prefs.getLastWeatherDescription(), temperature).joinToString(" ").ifBlank { "--" }
                ),
                scope.button("weather_wallpaper_apply", scope.t("应用当前天气壁纸", "Apply weather wallpaper"), "weather_wallpaper_apply")
            )
        )
    }

    internal fun buildNfcWallpaperPanel(context: Context): ThirdPartyControlPanel {
        val scope = PanelScope(context, "icybox_nfc_wallpaper", "NFC_WALLPAPER")
        // The panel shows only the number of profiles.
        val profiles = NfcWallpaperRepository(NfcWallpaperLocalDataSource(context)).getAllProfiles()
        return scope.panel(
            scope.t("冰云NFC壁纸", "NFC wallpaper"),
            null,
            listOf(
                scope.info(
                    "nfc_wallpaper_status",
                    scope.t("刷卡换壁纸", "Switch on tap"),
                    if (scope.prefs.isWallpaperChangeEnabled()) scope.t("已开启", "On") else scope.t("已关闭", "Off")
                ),
                scope.info("nfc_wallpaper_profiles", scope.t("已配置标签", "Tags"), profiles.size.toString()),
                scope.info("nfc_wallpaper_last_tag", scope.t("最近标签", "Last tag"), scope.prefs.getLastNfcTextContent() ?: "--"),
                scope.button("nfc_wallpaper_open", scope.t("打开设置", "Open settings"), "open_nfc_wallpaper")
            )
        )
    }

    internal fun buildNfcPopupPanel(context: Context): ThirdPartyControlPanel {
        val scope = PanelScope(context, "icybox_nfc_popup", "NFC_POPUP")
        // The toggle shows isOverlayEnabled, and flipping it sends toggle_nfc_popup to the
        // receiver.
        return scope.panel(
            scope.t("冰云NFC弹窗", "NFC popup"),
            null,
            listOf(
                scope.toggle("nfc_popup_toggle", scope.t("刷卡弹窗", "Popup on tap"), scope.prefs.isOverlayEnabled(), "toggle_nfc_popup"),
                scope.info("nfc_popup_last_tag", scope.t("最近标签", "Last tag"), scope.prefs.getLastNfcTextContent() ?: "--")
            )
        )
    }

    internal fun buildBluetoothPopupPanel(context: Context): ThirdPartyControlPanel {
        val scope = PanelScope(context, "icybox_bluetooth_popup", "BLUETOOTH_POPUP")
        val profileCount = BluetoothPopupLocalDataSource(context).getAllProfiles().size
        return scope.panel(
            scope.t("冰云蓝牙弹窗", "Bluetooth popup"),
            null,
            listOf(
                scope.toggle(
                    "bluetooth_popup_toggle",
                    scope.t("连接弹窗", "Popup on connect"),
                    scope.prefs.isBluetoothPopupEnabled(),
                    "toggle_bluetooth_popup"
                ),
                scope.info("bluetooth_popup_profiles", scope.t("已配置设备", "Devices"), profileCount.toString())
            )
        )
    }

    internal fun buildBatteryPanel(context: Context): ThirdPartyControlPanel {
        val scope = PanelScope(context, "icybox_battery", "BATTERY")
        val (snapshot, history) = BatteryRepository.recordSnapshot(context)
        // The trend uses the last 16 power readings.
        val recent = history.takeLast(16).map { it.powerWatts }
        val min = recent.minOrNull() ?: 0f
        // The range falls back to 1 when the readings are empty or all equal, so SparklineGlyph
        // always gets a positive range. Readings of 2, 4 and 6 give a min of 2 and a range of 4.
        val range = ((recent.maxOrNull() ?: 0f) - min).takeIf { it > 0f } ?: 1f
        val glyph = SparklineGlyph(min, range, listOf("▁", "▂", "▃", "▄", "▅", "▆", "▇", "█"))
        // The level meter is clamped to 0..100, and an empty trend shows "--".
        return scope.panel(
            scope.t("冰云Battery", "Battery"),
            snapshot.status,
            listOf(
                ThirdPartyControlElement(
                    id = "battery_level",
                    type = ThirdPartyControlElementType.METER,
                    title = scope.t("电量", "Level"),
                    valueText = snapshot.levelText,
                    value = snapshot.levelPercent.coerceIn(0, 100)
                ),
                scope.info("battery_power", scope.t("功率", "Power"), snapshot.powerText),
                scope.info("battery_voltage", scope.t("电压", "Voltage"), snapshot.voltageText),
                scope.info("battery_current", scope.t("电流", "Current"), snapshot.currentText),
                scope.info("battery_trend", scope.t("功率趋势", "Power trend"), recent.joinToString("", transform = glyph).ifBlank { "--" })
            )
        )
    }

    internal fun buildBatteryChartPanel(context: Context): ThirdPartyControlPanel {
        val scope = PanelScope(context, "icybox_battery_chart", "BATTERY")
        // The renderer grants the host read access to the chart it writes.
        val uri = BatteryChartRenderer.renderChartUri(context, BatteryRepository.readHistory(context))
        return scope.panel(
            scope.t("冰云Battery 功率曲线", "Battery power chart"),
            null,
            listOf(scope.image("battery_chart_image", uri, scope.t("功率曲线", "Power chart"), 1224f / 656f))
        )
    }

    internal fun buildScreenshotPanel(context: Context): ThirdPartyControlPanel {
        val scope = PanelScope(context, "icybox_framed_screenshot", "FRAMED_SCREENSHOT")
        val repository = PhoneFrameRepository.getInstance(context)
        val selected = repository.selectedFrame()
        val frames = repository.panelFrames().map { frame ->
            scope.toggle("screenshot_frame_toggle_${frame.id}", frame.name, frame.id == selected?.id, "select_frame:${frame.id}")
        }
        // A frame whose content uri cannot be produced gets no preview. The read grant is made
        // before the image element points the host at the uri.
        val preview = selected?.let { frame ->
            runCatching { repository.frameContentUri(frame) }.getOrNull()?.let { uri ->
                PhoneFrameRepository.grantRead(context, uri)
                scope.image("screenshot_frame_preview", uri, frame.name, frame.aspectRatio)
            }
        }
        // Element order is the auto-frame toggle, then the preview if there is one, then one
        // toggle per frame with the selected frame checked. A blank last frame name leaves no
        // subtitle.
        return scope.panel(
            scope.t("冰云带框截图", "Framed screenshot"),
            scope.prefs.getLastFrameName().ifBlank { null },
            listOfNotNull(
                scope.toggle(
                    "screenshot_auto_frame",
                    scope.t("截图自动加框", "Auto frame screenshots"),
                    scope.prefs.getAutoFrameScreenshotsEnabled(),
                    "toggle_auto_frame"
                ),
                preview
            ) + frames
        )
    }

    internal fun buildMusicPadPanel(context: Context): ThirdPartyControlPanel {
        val scope = PanelScope(context, "icybox_music_pad", "MUSIC_PAD")
        // Three rows of seven buttons. For example, music_pad_mid_3 sends play_music_note:mid_3
        // and shows the zone label as its subtitle.
        val rows = listOf("high" to scope.t("高音", "High"), "mid" to scope.t("中音", "Mid"), "low" to scope.t("低音", "Low"))
            .map { (zone, label) ->
                scope.row(
                    "music_pad_$zone",
                    (1..7).map { note ->
                        scope.button("music_pad_${zone}_$note", note.toString(), "play_music_note:${zone}_$note", subtitle = label)
                    }
                )
            }
        return scope.panel(scope.t("冰云乐盘", "Music pad"), null, rows)
    }

    internal fun buildClipboardPanel(context: Context): ThirdPartyControlPanel {
        val scope = PanelScope(context, "icybox_clipboard", "CLIPBOARD")
        // At most 8 items, each a row with its preview text, a copy button and a delete button.
        // The footer is a placeholder when there are no items and a clear-all button otherwise.
        val items = ClipboardMemoryRepository.items(context).take(8)
        val rows = items.map { item ->
            scope.row(
                "clipboard_item_${item.id}",
                listOf(
                    scope.info("clipboard_text_${item.id}", ClipboardMemoryRepository.preview(item.text), ClipboardMemoryRepository.timeText(item)),
                    scope.button("clipboard_copy_${item.id}", scope.t("复制", "Copy"), "clipboard_copy:${item.id}"),
                    scope.button("clipboard_delete_${item.id}", scope.t("删除", "Delete"), "clipboard_delete:${item.id}")
                )
            )
        }
        val footer = if (items.isEmpty()) {
            scope.info("clipboard_empty", scope.t("暂无记录", "Nothing copied yet"), null)
        } else {
            scope.button("clipboard_clear", scope.t("清空", "Clear all"), "clipboard_clear")
        }
        return scope.panel(scope.t("冰云剪切板", "Clipboard"), null, rows + footer)
    }

    internal fun buildGalleryPanel(context: Context): ThirdPartyControlPanel {
        val scope = PanelScope(context, "icybox_gallery", "GALLERY")
        val photos = IcyGalleryRepository.selectedPhotos(context)
        // The renderer grants the host read access to the mosaic it writes.
        val mosaic = IcyGalleryPanelRenderer.renderPanelUri(context, photos)
            ?.let { scope.image("gallery_mosaic_image", it, scope.t("图库", "Gallery"), 16f / 9f) }
            ?: scope.info("gallery_empty", scope.t("还没有选择照片", "No photos selected"), null)
        // The panel holds one element: the mosaic image, or the empty-state line when the renderer
        // returns null.
        return scope.panel(scope.t("冰云图库", "Gallery"), null, listOf(mosaic))
    }

    internal fun buildAudioTunerPanel(context: Context): ThirdPartyControlPanel {
        val scope = PanelScope(context, "icybox_audio_tuner", "AUDIO_TUNER")
        val state = IcyAudioTuner.readState(context)
        // One slider per band. min, max and value come from the state's Mb fields, and the text
        // shows dB, so a levelDb of -3.0 shows "-3.0 dB". Each slider's action names its band
        // index.
        val bands = state.bands.map { band ->
            ThirdPartyControlElement(
                id = "audio_tuner_band_${band.index}",
                type = ThirdPartyControlElementType.SLIDER,
                title = band.frequencyLabel,
                valueText = "%.1f dB".format(band.levelDb),
                min = state.minLevelMb,
                max = state.maxLevelMb,
                value = band.levelMb,
                action = scope.action("audio_tuner_band:${band.index}")
            )
        }
        // Order: the enable toggle, the band sliders, then the reset button.
        return scope.panel(
            scope.t("冰云调音器", "Audio tuner"),
            state.statusText,
            listOf(scope.toggle("audio_tuner_toggle", scope.t("全局均衡器", "Global equalizer"), state.enabled, "audio_tuner_toggle")) +
                bands +
                scope.button("audio_tuner_reset", scope.t("重置", "Reset"), "audio_tuner_reset")
        )
    }

    internal fun buildRemotePanel(context: Context): ThirdPartyControlPanel {
        val scope = PanelScope(context, "icybox_remote", "REMOTE")
        val state = IcyRemoteControl.readState(context)
        val profile = state.activeProfile
        // The segmented options follow the entry order of IcyRemoteDeviceType. An active type that
        // is not found gives -1, which is shown as the first option.
        val deviceTypes = IcyRemoteDeviceType.entries
        // At most 12 commands, split into rows of 4 below: 10 commands give remote_row_0 to
        // remote_row_2 with 4, 4 and 2 buttons. Each action carries both the profile id and the
        // command id.
        val commands = profile.commands.take(12).map { command ->
            scope.button("remote_round_${command.id}", command.label, "remote_command:${profile.id}:${command.id}")
        }
        return scope.panel(
            scope.t("冰云遥控器", "Remote"),
            profile.title,
            listOf(
                ThirdPartyControlElement(
                    id = "remote_device_type",
                    type = ThirdPartyControlElementType.SEGMENTED,
                    title = scope.t("设备", "Device"),
                    options = deviceTypes.map { it.displayName },
                    selectedOptionIndex = deviceTypes.indexOf(state.activeDeviceType).coerceAtLeast(0),
                    action = scope.action("remote_device_type")
                ),
                scope.info("remote_status", scope.t("状态", "Status"), state.statusText)
            ) + commands.chunked(4).mapIndexed { index, row -> scope.row("remote_row_$index", row) }
        )
    }

    internal fun buildHapticBlockPanel(context: Context): ThirdPartyControlPanel {
        val scope = PanelScope(context, "icybox_haptic_block", "HAPTIC_BLOCK")
        // The session state is read once, at build time.
        val state = IcyHapticDeviceSession.state.value
        // Five buttons in one row; each sends haptic_command:<command>.
        val commands = listOf(
            "left" to scope.t("左冲击", "Left"),
            "right" to scope.t("右冲击", "Right"),
            "click" to scope.t("点击", "Click"),
            "pulse" to scope.t("连发", "Pulse"),
            "stop" to scope.t("停止", "Stop")
        ).map { (command, label) -> scope.button("haptic_$command", label, "haptic_command:$command") }
        return scope.panel(
            scope.t("冰云震感块", "Haptic block"),
            state.connectedName,
            listOf(
                scope.info("haptic_status", scope.t("状态", "Status"), state.statusText),
                scope.info("haptic_last_command", scope.t("最近指令", "Last command"), state.lastCommand),
                scope.row("haptic_commands", commands)
            )
        )
    }

    internal fun buildStatusBoardPanel(context: Context): ThirdPartyControlPanel {
        val scope = PanelScope(context, "icybox_status_board", "STATUS_BOARD")
        val snapshot = IcyStatusBoard.readSnapshot(context)
        return scope.panel(
            scope.t("冰云状态板", "Status board"),
            null,
            listOf(
                scope.info("status_cpu", "CPU", snapshot.cpuFrequencyText),
                scope.info("status_gpu", "GPU", snapshot.gpuFrequencyText),
                ThirdPartyControlElement(
                    id = "status_memory",
                    type = ThirdPartyControlElementType.METER,
                    title = scope.t("内存", "Memory"),
                    valueText = snapshot.memoryText,
                    value = snapshot.memoryUsedPercent
                ),
                scope.info("status_board_temperature", scope.t("主板温度", "Board"), snapshot.boardTemperatureText),
                scope.info("status_battery_temperature", scope.t("电池温度", "Battery"), snapshot.batteryTemperatureText)
            )
        )
    }

    internal fun buildColorPickerPanel(context: Context): ThirdPartyControlPanel {
        val scope = PanelScope(context, "icybox_color_picker", "COLOR_PICKER")
        val prefs = scope.prefs
        val result = IcyEnvironmentColorPicker.resultFromStoredColors(
            prefs.getColorPickerEnvironmentColor(),
            prefs.getColorPickerAverageColor(),
            prefs.getColorPickerAccentColor(),
            prefs.getColorPickerBeautifiedColor()
        )
        // Each swatch is a button whose value text is the formatted hex and whose action copies
        // that same hex.
        val swatches = listOf(
            "environment" to (scope.t("环境", "Ambient") to result.environmentColor),
            "average" to (scope.t("平均", "Average") to result.averageColor),
            "accent" to (scope.t("强调", "Accent") to result.accentColor),
            "beautified" to (scope.t("美化", "Refined") to result.beautifiedColor)
        ).map { (key, labelled) ->
            val hex = IcyEnvironmentColorPicker.formatHex(labelled.second)
            scope.element("color_picker_swatch_$key", ThirdPartyControlElementType.BUTTON, labelled.first, hex, action = "color_picker_copy:$hex")
        }
        // A sample in progress takes precedence over an earlier failure.
        val sampleTitle = when {
            IcySilentCameraColorSampler.isSampling -> scope.t("取色中…", "Sampling…")
            IcySilentCameraColorSampler.hasPanelSampleFailure() -> scope.t("取色失败，重试", "Sample failed, retry")
            else -> scope.t("取色", "Sample")
        }
        return scope.panel(
            scope.t("冰云取色器", "Color picker"),
            null,
            listOf(scope.row("color_picker_swatches", swatches)) + listOf(
                scope.button("color_picker_sample", sampleTitle, "color_picker_sample"),
                scope.button("color_picker_copy_all", scope.t("复制全部色值", "Copy all"), "color_picker_copy_all")
            )
        )
    }

    internal fun buildSpeedTestHistoryPanel(context: Context): ThirdPartyControlPanel {
        val scope = PanelScope(context, "icybox_speed_test", "SPEED_TEST")
        val history = IcySpeedTester.history(context)
        // The first five history entries become rows, and the first entry is shown as the latest.
        val rows = history.take(5).map { result ->
            scope.info(
                "speed_test_${result.id}",
                formatTime(result.testedAtMillis),
                "↓${result.downloadSpeedText} ↑${result.uploadSpeedText} ${result.latencyText}"
            )
        }
        val latest = history.firstOrNull()
        return scope.panel(
            scope.t("冰云测速器", "Speed test"),
            latest?.message,
            listOf(
                scope.button("speed_test", scope.t("开始测速", "Run test"), "speed_test_run"),
                scope.info("speed_test_latest", scope.t("最近结果", "Latest"), latest?.speedText ?: "--")
            ) + rows
        )
    }

    internal fun buildSelfNotifySchedulePanel(context: Context): ThirdPartyControlPanel {
        val scope = PanelScope(context, "icybox_self_notify", "SELF_NOTIFY")
        // One now serves every item, so all next trigger times are computed against the same
        // instant.
        val now = System.currentTimeMillis()
        val schedule = IcySelfNotifyRepository.items(context)
            .filter { it.enabled }
            .map { it to it.nextTriggerMillis(now) }
            .sortedWith(SelfNotifyScheduleThenBy(SelfNotifyScheduleCompareBy()))
            .take(8)
        // A null next trigger shows as ended. The subtitle counts the listed reminders, so it
        // never exceeds 8.
        val rows = schedule.map { (item, next) ->
            scope.element(
                "self_notify_${item.id}",
                ThirdPartyControlElementType.INFO,
                item.title,
                valueText = next?.let { formatTime(it) } ?: scope.t("已结束", "Ended"),
                subtitle = item.getScheduleText()
            )
        }
        return scope.panel(
            scope.t("冰云对己通知", "Self notify"),
            scope.t("${schedule.size} 个提醒", "${schedule.size} reminders"),
            rows.ifEmpty { listOf(scope.info("self_notify_empty", scope.t("暂无提醒", "No reminders"), null)) }
        )
    }

    internal fun buildCompassPanel(context: Context): ThirdPartyControlPanel {
        val scope = PanelScope(context, "icybox_compass", "COMPASS")
        val reading = IcyCompassRepository.lastReading(context)
        val updatedAt = IcyCompassRepository.lastUpdatedAt(context)
        // An updatedAt of 0 or less gives no subtitle, and a null reading shows "--" in all three
        // rows.
        return scope.panel(
            scope.t("冰云指南针", "Compass"),
            if (updatedAt > 0L) IcyCompassRepository.updatedAgeText(updatedAt) else null,
            listOf(
                scope.info("compass_heading", scope.t("方向", "Heading"), reading?.headingText ?: "--"),
                scope.info("compass_level", scope.t("水平", "Level"), reading?.levelText ?: "--"),
                scope.info(
                    "compass_accuracy",
                    scope.t("精度", "Accuracy"),
                    reading?.let { IcyCompassRepository.accuracyText(it.accuracy) } ?: "--"
                )
            )
        )
    }
}
