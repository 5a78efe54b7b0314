/*
 * Handles control-panel broadcasts. It checks the intent action, then resolves one action string
 * from the app-action or element-id extras. It then dispatches on that string: preference toggles,
 * feature calls and clipboard copies, with anything unmatched falling through to a toolbox launch.
 * Most branches end by re-registering the matching panel through IcyBoxControlPanelRegistrar,
 * passing the interaction id, so the panel shows the new state. Slow work runs on a shared
 * two-thread executor under goAsync, and each such task refreshes the panel before calling finish.
 * Speed test and color sampling first claim a run slot and refresh at once, then refresh again
 * without the interaction id when the background work ends.
 */
package com.obvimex.box.core.controlpanel

import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log

import com.obvimex.box.MainActivity
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.common.autoFrameScreenshotsEnabled
import com.obvimex.box.core.common.colorPickerAccentColor
import com.obvimex.box.core.common.colorPickerAverageColor
import com.obvimex.box.core.common.colorPickerBeautifiedColor
import com.obvimex.box.core.common.colorPickerEnvironmentColor
import com.obvimex.box.core.common.isAudioTunerEnabled
import com.obvimex.box.core.common.isBluetoothPopupEnabled
import com.obvimex.box.core.common.isOverlayEnabled
import com.obvimex.box.core.common.lastFrameName
import com.obvimex.box.feature.bluetooth.service.BluetoothMonitorService
import com.obvimex.box.feature.clipboard.ClipboardMemoryRepository
import com.obvimex.box.feature.colorpicker.IcyEnvironmentColorPicker
import com.obvimex.box.feature.colorpicker.IcySilentCameraColorSampler
import com.obvimex.box.feature.haptic.IcyHapticDeviceSession
import com.obvimex.box.feature.remote.IcyRemoteControl
import com.obvimex.box.feature.remote.IcyRemoteDeviceType
import com.obvimex.box.feature.screenshot.PhoneFrameRepository
import com.obvimex.box.feature.screenshot.ScreenshotWatchService
import com.obvimex.box.feature.speedtest.IcySpeedTester
import com.obvimex.box.feature.tuner.IcyAudioTuner
import com.obvimex.box.feature.wallpaper.service.VideoWallpaperService
import com.obvimex.box.feature.weather.data.local.WallpaperLocalDataSource
import com.obvimex.box.feature.weather.data.remote.WeatherRemoteDataSource
import com.obvimex.box.feature.weather.data.repository.WallpaperRepository

import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.coroutines.runBlocking

/**
 * Accepts exactly two action strings; a null action returns false, so the receiver drops the
 * intent.
 */
fun isIcyBoxControlPanelCallbackAction(action: String?): Boolean {
    return action == "com.obvimex.box.action.CONTROL_PANEL" ||
        action == "com.obvimex.icylivex.action.THIRD_PARTY_CONTROL_ELEMENT"
}

/**
 * The app action wins whenever it is non-blank. Otherwise the element id is used as the action,
 * except that "speed_test" is mapped to "speed_test_run". For example, appAction null with
 * elementId "clipboard_clear" yields "clipboard_clear". With both blank or null the result is null
 * and the callback is ignored.
 */
fun resolveIcyBoxControlPanelAction(appAction: String?, elementId: String?): String? {
    return when {
        !appAction.isNullOrBlank() -> appAction
        elementId == "speed_test" -> "speed_test_run"
        elementId.isNullOrBlank() -> null
        else -> elementId
    }
}

class IcyBoxControlPanelReceiver : BroadcastReceiver() {
    /**
     * Runs on the main thread, so branches that do slow work move it to panelActionExecutor under
     * goAsync instead of blocking here.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (!intent.isControlPanelCallback) {
            Log.w(TAG, "Ignoring unexpected panel callback action=${intent.action}")
            return
        }

        val appAction = intent.getStringExtra("com.obvimex.box.extra.ACTION")
        val elementId = intent.getStringExtra("com.obvimex.icylivex.extra.ELEMENT_ID")
        val action = resolveIcyBoxControlPanelAction(appAction, elementId)
        if (action == null) {
            Log.w(
                TAG,
                "Ignoring panel callback without app action or element id: " +
                    "intentAction=${intent.action}, panelId=${intent.getStringExtra("com.obvimex.icylivex.extra.PANEL_ID")}",
            )
            return
        }

        // Defaults to 0 when the extra is absent; the value is only passed through to the
        // registrar on interactive refreshes.
        val interactionId = intent.getLongExtra("com.obvimex.icylivex.extra.INTERACTION_ID", 0L)
        Log.d(
            TAG,
            "Panel callback: intentAction=${intent.action}, " +
                "panelId=${intent.getStringExtra("com.obvimex.icylivex.extra.PANEL_ID")}, " +
                "elementId=$elementId, appAction=$appAction, interactionId=$interactionId",
        )

        // Every branch below reads or writes settings through this one instance, including the
        // toggles whose defaults depend on current values.
        val prefs = SharedPreferencesManager.getInstance(context)
        when {
            action == "toggle_nfc_popup" -> {
                // A missing CHECKED extra defaults to the negation of the stored value, so a bare
                // callback acts as a toggle: stored true becomes false.
                prefs.isOverlayEnabled =
                    intent.getBooleanExtra(
                        "com.obvimex.icylivex.extra.CHECKED",
                        !prefs.isOverlayEnabled,
                    )
                refreshInteractivePanel(context, interactionId, NFC_POPUP_PANEL_ID)
            }

            action == "toggle_bluetooth_popup" -> {
                val enabled =
                    intent.getBooleanExtra(
                        "com.obvimex.icylivex.extra.CHECKED",
                        !prefs.isBluetoothPopupEnabled,
                    )
                prefs.isBluetoothPopupEnabled = enabled
                // The monitor service is started or stopped to match the saved flag, so the
                // preference and the running service stay in step.
                if (enabled) {
                    BluetoothMonitorService.start(context)
                } else {
                    BluetoothMonitorService.stop(context)
                }
                refreshInteractivePanel(context, interactionId, BLUETOOTH_POPUP_PANEL_ID)
            }

            action == "toggle_auto_frame" -> {
                val enabled =
                    intent.getBooleanExtra(
                        "com.obvimex.icylivex.extra.CHECKED",
                        !prefs.autoFrameScreenshotsEnabled,
                    )
                prefs.autoFrameScreenshotsEnabled = enabled
                // The screenshot watcher is synced with the new flag right after saving it, so
                // enabling starts watching without reopening the app.
                ScreenshotWatchService.sync(context, enabled)
                refreshInteractivePanel(context, interactionId, SCREENSHOT_PANEL_ID)
            }

            action.startsWith("select_frame:") -> {
                val frameId = action.removePrefix("select_frame:")
                val repository = PhoneFrameRepository.getInstance(context)
                repository.selectFrame(frameId)
                // lastFrameName is only updated when the repository's selected frame now has the
                // requested id. An unknown id leaves the stored name unchanged, but the panel is
                // still refreshed.
                repository.selectedFrame()?.takeIf { it.id == frameId }?.let { template ->
                    prefs.lastFrameName = template.name
                }
                refreshInteractivePanel(context, interactionId, SCREENSHOT_PANEL_ID)
            }

            action == "weather_wallpaper_apply" -> {
                applyCurrentWeatherWallpaper(context, prefs)
                refreshInteractivePanel(context, interactionId, WEATHER_WALLPAPER_PANEL_ID)
            }

            // This is the only matched branch that does not refresh a panel; the text after the
            // prefix is handed on as the note unchanged.
            action.startsWith("play_music_note:") -> {
                MusicPadTonePlayer.play(
                    context,
                    action.removePrefix("play_music_note:"),
                )
            }

            action == "audio_tuner_toggle" -> {
                val enabled =
                    intent.getBooleanExtra(
                        "com.obvimex.icylivex.extra.CHECKED",
                        !prefs.isAudioTunerEnabled,
                    )
                // The CHECKED value is read here on the main thread, before the asynchronous block
                // runs, so the default is based on the state at the moment of the callback.
                runPanelActionAsync(context, interactionId, AUDIO_TUNER_PANEL_ID) {
                    IcyAudioTuner.setEnabled(context, enabled)
                }
            }

            action == "audio_tuner_reset" -> {
                runPanelActionAsync(context, interactionId, AUDIO_TUNER_PANEL_ID) {
                    IcyAudioTuner.reset(context)
                }
            }

            action.startsWith("audio_tuner_band:") -> {
                // A non-numeric suffix such as "audio_tuner_band:x" gives null and the callback is
                // dropped without a refresh. A missing VALUE extra sets the band to 0.
                val bandIndex = action.removePrefix("audio_tuner_band:").toIntOrNull()
                val value = intent.getIntExtra("com.obvimex.icylivex.extra.VALUE", 0)
                if (bandIndex == null) {
                    Log.w(TAG, "Ignoring audio tuner callback with invalid band action=$action")
                    return
                }
                runPanelActionAsync(context, interactionId, AUDIO_TUNER_PANEL_ID) {
                    IcyAudioTuner.setBandLevel(context, bandIndex, value)
                }
            }

            action == "remote_device_type" -> {
                val deviceTypes = IcyRemoteDeviceType.entries
                // The option index is clamped into the enum range, so it cannot index out of
                // bounds. With three entries, 7 becomes 2 and -1 becomes 0.
                val selectedIndex =
                    intent
                        .getIntExtra("com.obvimex.icylivex.extra.SELECTED_OPTION_INDEX", 0)
                        .coerceIn(0, deviceTypes.lastIndex)
                IcyRemoteControl.setActiveDeviceType(context, deviceTypes[selectedIndex])
                refreshInteractivePanel(context, interactionId, REMOTE_PANEL_ID)
            }

            action.startsWith("remote_command:") -> {
                val payload = action.removePrefix("remote_command:")
                // "profileId:commandKey", or just "commandKey" for the active profile
                val parts = payload.split(':', limit = 2)
                val commandKey = if (parts.size == 2) parts[1] else payload
                val profileId = if (parts.size == 2) parts[0] else IcyRemoteControl.readState(context).activeProfile.id
                // A blank profile or key, such as ":power" or "tv:", is rejected before transmit
                // and no refresh happens.
                if (profileId.isBlank() || commandKey.isBlank()) {
                    Log.w(TAG, "Ignoring malformed remote callback action=$action")
                    return
                }
                IcyRemoteControl.transmit(context, profileId, commandKey)
                refreshInteractivePanel(context, interactionId, REMOTE_PANEL_ID)
            }

            action.startsWith("haptic_command:") -> {
                val command = action.removePrefix("haptic_command:")
                // Unknown commands send nothing, but the panel is still refreshed below.
                when (command) {
                    "left" -> IcyHapticDeviceSession.sendLeftImpact(context)
                    "right" -> IcyHapticDeviceSession.sendRightImpact(context)
                    "click" -> IcyHapticDeviceSession.sendClick(context)
                    "pulse" -> IcyHapticDeviceSession.sendPulseTrain(context)
                    "stop" -> IcyHapticDeviceSession.sendStop(context)
                }
                refreshInteractivePanel(context, interactionId, HAPTIC_PANEL_ID)
            }

            action == "color_picker_sample" -> {
                // When the sampler refuses to begin, the panel is only refreshed and no background
                // work starts. This keeps two panel samples from running at once through this
                // path.
                if (!IcySilentCameraColorSampler.tryBeginPanelSample()) {
                    refreshInteractivePanel(context, interactionId, COLOR_PICKER_PANEL_ID)
                    return
                }
                // The first refresh carries the interaction id and happens before the sample
                // starts. The later refreshPanelResult call in the finally block shows the
                // outcome.
                refreshInteractivePanel(context, interactionId, COLOR_PICKER_PANEL_ID)
                val pendingResult = goAsync()
                val appContext = context.applicationContext
                panelActionExecutor.execute {
                    try {
                        // runCatching turns any exception from the suspend sampling call into a
                        // failure. The finally block therefore always refreshes the panel and
                        // finishes the pending broadcast, even when sampling throws.
                        runCatching {
                            runBlocking {
                                IcySilentCameraColorSampler.sampleStarted(appContext)
                            }
                        }
                            .onSuccess { sample ->
                                val storedPrefs = SharedPreferencesManager.getInstance(appContext)
                                // All four colors are written from the same sample, so the
                                // copy-all text and the panel read one consistent set.
                                storedPrefs.colorPickerEnvironmentColor = sample.result.environmentColor
                                storedPrefs.colorPickerAverageColor = sample.result.averageColor
                                storedPrefs.colorPickerAccentColor = sample.result.accentColor
                                storedPrefs.colorPickerBeautifiedColor = sample.result.beautifiedColor
                                Log.d(
                                    TAG,
                                    "Color panel sample completed: environment=" +
                                        IcyEnvironmentColorPicker.formatHex(sample.result.environmentColor),
                                )
                            }
                            .onFailure { error ->
                                IcySilentCameraColorSampler.markPanelSampleFailed()
                                Log.w(TAG, "Color panel sample failed", error)
                            }
                    } finally {
                        refreshPanelResult(appContext, COLOR_PICKER_PANEL_ID)
                        pendingResult.finish()
                    }
                }
            }

            action == "color_picker_copy_all" -> {
                // The clipboard text is built from the stored colors, not from a new sample. If
                // the clipboard service is unavailable, nothing is copied and the panel is still
                // refreshed.
                buildColorPickerFullValueText(prefs).also { text ->
                    context.getSystemService(ClipboardManager::class.java)
                        ?.setPrimaryClip(ClipData.newPlainText("冰云取色器", text))
                }
                refreshInteractivePanel(context, interactionId, COLOR_PICKER_PANEL_ID)
            }

            action.startsWith("color_picker_copy:") -> {
                val rawHex = action.removePrefix("color_picker_copy:")
                val hex = rawHex.removePrefix("#")
                // Only six hex digits are accepted, with or without a leading '#'. For example,
                // "color_picker_copy:#ff00aa" copies "#FF00AA", while "abc" or "#12345" copies
                // nothing but still refreshes.
                if (hex.matches(Regex("[0-9A-Fa-f]{6}"))) {
                    val text = "#${hex.uppercase(Locale.ROOT)}"
                    context.getSystemService(ClipboardManager::class.java)
                        ?.setPrimaryClip(ClipData.newPlainText("冰云取色器", text))
                }
                refreshInteractivePanel(context, interactionId, COLOR_PICKER_PANEL_ID)
            }

            action == "speed_test_run" -> {
                // Same run-slot pattern as color sampling. A refused start only refreshes, while
                // an accepted one refreshes at once and then again after runStartedFullTest
                // returns or throws.
                if (!IcySpeedTester.tryBeginRun()) {
                    refreshInteractivePanel(context, interactionId, SPEED_TEST_PANEL_ID)
                    return
                }
                refreshInteractivePanel(context, interactionId, SPEED_TEST_PANEL_ID)
                val pendingResult = goAsync()
                val appContext = context.applicationContext
                panelActionExecutor.execute {
                    try {
                        IcySpeedTester.runStartedFullTest(appContext)
                    } finally {
                        refreshPanelResult(appContext, SPEED_TEST_PANEL_ID)
                        pendingResult.finish()
                    }
                }
            }

            // The id after the prefix is passed on unchanged. The copy runs on the executor, and
            // the panel is refreshed afterwards.
            action.startsWith("clipboard_copy:") -> {
                val id = action.removePrefix("clipboard_copy:")
                runPanelActionAsync(context, interactionId, CLIPBOARD_PANEL_ID) {
                    ClipboardMemoryRepository.copyToSystemClipboard(context, id)
                }
            }

            action.startsWith("clipboard_delete:") -> {
                val id = action.removePrefix("clipboard_delete:")
                runPanelActionAsync(context, interactionId, CLIPBOARD_PANEL_ID) {
                    ClipboardMemoryRepository.remove(context, id)
                }
            }

            action == "clipboard_clear" -> {
                runPanelActionAsync(context, interactionId, CLIPBOARD_PANEL_ID) {
                    ClipboardMemoryRepository.clear(context)
                }
            }

            else -> launchToolbox(context, intent.getStringExtra("com.obvimex.box.extra.FEATURE_ID"), action)
        }
    }

    /**
     * Fallback for any action no branch matched. It opens MainActivity with the optional feature
     * id and the raw action as extras. NEW_TASK is needed because a receiver context is not an
     * activity, and SINGLE_TOP reuses the activity if it is already on top.
     */
    private fun launchToolbox(context: Context, featureId: String?, action: String) {
        val launchIntent =
            Intent(context, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                if (featureId != null) {
                    putExtra("com.obvimex.box.extra.FEATURE_ID", featureId)
                }
                putExtra("com.obvimex.box.extra.PANEL_ACTION", action)
            }
        // Any exception from startActivity is caught and logged, so an unmatched action never
        // crashes the receiver.
        runCatching { context.startActivity(launchIntent) }
            .onFailure { error ->
                Log.w(TAG, "Unable to open toolbox feature=$featureId action=$action", error)
            }
    }

    /**
     * Produces six lines of "label hex", joined with newlines, from the stored colors.
     */
    private fun buildColorPickerFullValueText(prefs: SharedPreferencesManager): String {
        val result =
            IcyEnvironmentColorPicker.resultFromStoredColors(
                prefs.colorPickerEnvironmentColor,
                prefs.colorPickerAverageColor,
                prefs.colorPickerAccentColor,
                prefs.colorPickerBeautifiedColor,
            )
        return listOf(
            "环境" to result.environmentColor,
            "平均" to result.averageColor,
            "强调" to result.accentColor,
            "美化" to result.beautifiedColor,
            "配色2" to result.palette.getOrElse(1) { result.beautifiedColor },
            "配色3" to result.palette.getOrElse(2) { result.accentColor },
        ).joinToString("\n") { (label, color) -> "$label ${IcyEnvironmentColorPicker.formatHex(color)}" }
    }

    /**
     * Runs synchronously on the receiver thread, building a fresh repository from the app context
     * and the shared preferences.
     */
    private fun applyCurrentWeatherWallpaper(context: Context, prefs: SharedPreferencesManager) {
        val appContext = context.applicationContext
        val repository =
            WallpaperRepository(
                WallpaperLocalDataSource(appContext),
                WeatherRemoteDataSource(prefs),
                prefs,
            )
        // Tries the wallpaper for the current weather first, then the sunny fallback for the
        // current time. If both are null, nothing is pushed and no chooser opens, but the caller
        // still refreshes the panel.
        val selection =
            repository.getWallpaperForCurrentCondition()
                ?: repository.getSunnyFallbackWallpaperForCurrentTime()
                ?: return

        // 推送当前天气对应的视频壁纸，再打开系统动态壁纸设置。
        VideoWallpaperService.pushVideoUpdate(appContext, selection.videoUri)
        // The extra preselects VideoWallpaperService in the system live-wallpaper screen. NEW_TASK
        // is required when starting it from the application context.
        val wallpaperChooserIntent =
            Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER).apply {
                putExtra(
                    WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                    ComponentName(appContext, VideoWallpaperService::class.java),
                )
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        // A failure to open the chooser is swallowed silently. The video update has already been
        // pushed by then.
        runCatching { appContext.startActivity(wallpaperChooserIntent) }
    }

    // Runs the block off the main thread and keeps the broadcast alive until the panel is refreshed.
    private fun runPanelActionAsync(
        context: Context,
        interactionId: Long,
        panelId: String,
        block: () -> Unit,
    ) {
        // goAsync must be called while onReceive is still running; the returned result keeps the
        // broadcast alive until finish is called from the worker thread.
        val pendingResult = goAsync()
        val appContext = context.applicationContext
        panelActionExecutor.execute {
            try {
                block()
            } finally {
                // The refresh comes before finish, so the broadcast stays alive until the panel
                // update has been sent. The finally block does this even when the block throws.
                refreshPanel(appContext, interactionId, panelId)
                pendingResult.finish()
            }
        }
    }

    /**
     * Interactive refresh: passes true and the interaction id along with the panel id.
     */
    private fun refreshPanel(context: Context, interactionId: Long, panelId: String) {
        IcyBoxControlPanelRegistrar.registerOrUpdatePanel(context, panelId, true, interactionId)
    }

    /**
     * Omits the interaction flag and id. It is used only after long background runs, once the
     * interactive refresh has already happened.
     */
    private fun refreshPanelResult(context: Context, panelId: String) {
        IcyBoxControlPanelRegistrar.registerOrUpdatePanel(context, panelId)
    }

    /**
     * Thin wrapper kept separate from refreshPanel; both currently perform the same interactive
     * registration.
     */
    private fun refreshInteractivePanel(context: Context, interactionId: Long, panelId: String) {
        refreshPanel(context, interactionId, panelId)
    }

    private val Intent.isControlPanelCallback: Boolean
        get() = isIcyBoxControlPanelCallbackAction(action)

    /**
     * Panel ids here must match the ids the registrar uses, because each refresh re-registers by
     * id.
     */
    companion object {
        private const val AUDIO_TUNER_PANEL_ID = "icybox_audio_tuner"
        private const val BLUETOOTH_POPUP_PANEL_ID = "icybox_bluetooth_popup"
        private const val CLIPBOARD_PANEL_ID = "icybox_clipboard"
        private const val COLOR_PICKER_PANEL_ID = "icybox_color_picker"
        private const val HAPTIC_PANEL_ID = "icybox_haptic_block"
        private const val NFC_POPUP_PANEL_ID = "icybox_nfc_popup"
        private const val REMOTE_PANEL_ID = "icybox_remote"
        private const val SCREENSHOT_PANEL_ID = "icybox_framed_screenshot"
        private const val SPEED_TEST_PANEL_ID = "icybox_speed_test"
        private const val WEATHER_WALLPAPER_PANEL_ID = "icybox_weather_wallpaper"
        private const val TAG = "IcyBoxPanelAction"
        // Lives in the companion, so it is shared by every receiver instance; at most two panel
        // tasks run at once and others wait in the queue. Daemon threads do not keep the process's
        // JVM alive on their own.
        private val panelActionExecutor: ExecutorService =
            Executors.newFixedThreadPool(2) { runnable ->
                Thread(runnable, "IcyBoxPanelAction").apply { isDaemon = true }
            }
    }
}
