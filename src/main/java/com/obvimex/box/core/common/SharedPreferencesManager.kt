/*
 * Keeps the app's settings and small bits of state in the default SharedPreferences file, plus a
 * second store for a few sensitive strings and the auth session. The companion opens both stores
 * once per process and caches them in volatile fields. The second store is an
 * EncryptedSharedPreferences file that falls back to the plain one when it can't be built, so code
 * that moves values between them first checks whether they are the same object. Most members are
 * typed get/set pairs over one key with a default. Some normalize on both read and write, some
 * turn a missing key into null, and a few move legacy keys or JSON shapes into the current form on
 * first read.
 */
package com.obvimex.box.core.common

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvimex.box.core.telemetry.UsageLogEntry
import com.obvimex.box.feature.auth.data.model.AuthSession
import com.obvimex.box.feature.notificationpopup.data.model.MusicVisualizerStyle
import com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupBarColorMode
import com.obvimex.box.feature.notificationpopup.data.model.NotificationSystemControlItem
import com.obvimex.box.feature.notificationpopup.data.model.NotificationSystemControlPage
import com.obvimex.box.feature.notificationpopup.data.model.RegisteredThirdPartyControlPanel
import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlPanelAccess
import java.util.UUID

/**
 * Every instance shares the process-wide cached stores, so managers built from different contexts
 * read and write the same files. getInstance hands out one shared manager, but the constructor is
 * public too.
 */
class SharedPreferencesManager(context: Context) {

    /**
     * The application context is kept so the manager holds no Activity. It opens both stores and
     * is used again by getWeatherBaseUrl.
     */
    private val appContext = context.applicationContext
    /**
     * Order matters here: initializers run top to bottom, and prefs must exist before the next
     * line passes it in as the fallback for the secure store.
     */
    private val prefs = obtainDefaultPreferences(appContext)
    /**
     * This may be the very same object as prefs when the encrypted store could not be created.
     * readSecureString and writeSecureString compare the two by identity for that reason.
     */
    private val securePrefs = obtainSecurePreferences(appContext, prefs)
    /**
     * One Gson instance serves every JSON-backed value below: control items, panel access,
     * snapshots, usage counts, the auth session and the usage log queue.
     */
    private val gson = Gson()
    companion object {
        // Each string is the on-disk key name. Changing a value orphans whatever users already
        // stored under the old name, and nothing here migrates it.
        private const val KEY_AUTO_CHANGE_ENABLED = "auto_change_enabled"
        private const val KEY_WALLPAPER_ENABLED = "wallpaper_enabled"
        private const val KEY_CURRENT_WEATHER_TYPE = "current_weather_type"
        private const val KEY_OVERLAY_ENABLED = "overlay_enabled"
        private const val KEY_NFC_ENABLED = "nfc_enabled"
        private const val KEY_LAST_NFC_TAG_ID = "last_nfc_tag_id"
        private const val KEY_LAST_NFC_TEXT_CONTENT = "last_nfc_text_content"
        private const val KEY_BLUETOOTH_POPUP_ENABLED = "bluetooth_popup_enabled"
        private const val KEY_WEATHER_WALLPAPER_AUTO_UPDATE_ENABLED = "weather_wallpaper_auto_update_enabled"
        private const val KEY_NOTIFICATION_POPUP_ENABLED = "notification_popup_enabled"
        private const val KEY_INITIAL_PERMISSION_FLOW_COMPLETED = "initial_permission_flow_completed"
        private const val KEY_POSTER_INTRO_COMPLETED = "poster_intro_completed"
        private const val KEY_NOTIFICATION_POPUP_FILTER_ENABLED = "notification_popup_filter_enabled"
        private const val KEY_NOTIFICATION_POPUP_ALLOWED_PACKAGES = "notification_popup_allowed_packages"
        private const val KEY_NOTIFICATION_POPUP_LANDSCAPE_MUSIC_ONLY = "notification_popup_landscape_music_only"
        private const val KEY_NOTIFICATION_POPUP_TRANSIENT_ENABLED = "notification_popup_transient_enabled"
        private const val KEY_NOTIFICATION_POPUP_SYSTEM_CONTROL_PAGES = "notification_popup_system_control_pages"
        private const val KEY_NOTIFICATION_POPUP_SYSTEM_CONTROL_ITEMS = "notification_popup_system_control_items"
        private const val KEY_NOTIFICATION_POPUP_THIRD_PARTY_PANEL_ACCESS = "notification_popup_third_party_panel_access"
        private const val KEY_NOTIFICATION_POPUP_THIRD_PARTY_PANEL_SNAPSHOTS = "notification_popup_third_party_panel_snapshots"
        private const val KEY_NOTIFICATION_POPUP_VISUAL_STYLE = "notification_popup_visual_style"
        private const val KEY_NOTIFICATION_POPUP_CONTAINER_STYLE = "notification_popup_container_style"
        private const val KEY_NOTIFICATION_POPUP_LIQUID_GLASS = "notification_popup_liquid_glass"
        private const val KEY_NOTIFICATION_POPUP_LIQUID_GLASS_OPACITY = "notification_popup_liquid_glass_opacity"
        private const val KEY_NOTIFICATION_POPUP_BAR_COLOR_MODE = "notification_popup_bar_color_mode"
        private const val KEY_NOTIFICATION_POPUP_BAR_CUSTOM_COLOR = "notification_popup_bar_custom_color"
        private const val KEY_NOTIFICATION_POPUP_CUSTOM_PANEL_SHORTCUT_PACKAGES = "notification_popup_custom_panel_shortcut_packages"
        // Used only through readSecureString/writeSecureString, so the value lives in the secure
        // store and may still sit under the same name in the plain file until it is first read.
        private const val KEY_OPEN_WEATHER_API_KEY = "open_weather_api_key"
        private const val KEY_LAST_MUSIC_APP_PACKAGE = "last_music_app_package"
        private const val KEY_BOOT_AUTO_START_ENABLED = "boot_auto_start_enabled"
        private const val KEY_AUTO_START_PERMISSION_REQUESTED = "auto_start_permission_requested"
        private const val KEY_HIDE_RECENTS_TASK_CARD = "hide_recents_task_card"
        // The same name is used in both stores. The secure copy is the only one ever read; the
        // plain copy is only ever removed.
        private const val KEY_AUTH_SESSION = "auth_session"
        private const val KEY_LAST_LOGIN_EMAIL = "last_login_email"
        private const val KEY_TOOLBOX_PANEL_WEATHER_WALLPAPER_VISIBLE = "toolbox_panel_weather_wallpaper_visible"
        private const val KEY_TOOLBOX_PANEL_NFC_WALLPAPER_VISIBLE = "toolbox_panel_nfc_wallpaper_visible"
        private const val KEY_TOOLBOX_PANEL_NFC_POPUP_VISIBLE = "toolbox_panel_nfc_popup_visible"
        private const val KEY_TOOLBOX_PANEL_BLUETOOTH_POPUP_VISIBLE = "toolbox_panel_bluetooth_popup_visible"
        private const val KEY_TOOLBOX_PANEL_BATTERY_VISIBLE = "toolbox_panel_battery_visible"
        private const val KEY_TOOLBOX_PANEL_SCREENSHOT_VISIBLE = "toolbox_panel_screenshot_visible"
        // A visibility key is this prefix plus the lowercased feature id. For example
        // "FRAMED_SCREENSHOT" becomes "toolbox_panel_visible_framed_screenshot". The six keys
        // above are the per-feature legacy names still kept in sync.
        private const val KEY_TOOLBOX_PANEL_VISIBLE_PREFIX = "toolbox_panel_visible_"
        private const val KEY_TOOLBOX_FAVORITE_FEATURE_IDS = "toolbox_favorite_feature_ids"
        private const val KEY_TOOLBOX_FEATURE_USAGE_COUNTS = "toolbox_feature_usage_counts"
        private const val KEY_ICY_CONTROL_PANEL_LANGUAGE = "icy_control_panel_language"
        // A monotonic-looking Long counter that only nextIcyControlPanelSyncRevision reads and
        // writes, with a synchronous commit.
        private const val KEY_ICY_CONTROL_PANEL_SYNC_REVISION = "icy_control_panel_sync_revision"
        private const val KEY_BATTERY_SHOW_STATUS_PANEL = "battery_show_status_panel"
        private const val KEY_BATTERY_SHOW_CHART_PANEL = "battery_show_chart_panel"
        private const val KEY_BATTERY_SAMPLE_HISTORY = "battery_sample_history"
        private const val KEY_SPEED_TEST_HISTORY_JSON = "speed_test_history_json"
        private const val KEY_AUDIO_TUNER_ENABLED = "audio_tuner_enabled"
        private const val KEY_AUDIO_TUNER_BAND_GAINS = "audio_tuner_band_gains"
        private const val KEY_REMOTE_TV_PROFILE_ID = "remote_tv_profile_id"
        private const val KEY_REMOTE_AC_PROFILE_ID = "remote_ac_profile_id"
        private const val KEY_HAPTIC_LAST_DEVICE_ADDRESS = "haptic_last_device_address"
        private const val KEY_HAPTIC_TESTER_WAVEFORM = "haptic_tester_waveform"
        private const val KEY_HAPTIC_TESTER_POWER = "haptic_tester_power"
        private const val KEY_HAPTIC_TESTER_DURATION = "haptic_tester_duration"
        private const val KEY_AD_BLOCKER_ENABLED = "ad_blocker_enabled"
        private const val KEY_AD_BLOCK_ACTIVITIES_JSON = "ad_block_activities_json"
        private const val KEY_AD_BLOCK_BLOCKED_HOSTS_JSON = "ad_block_blocked_hosts_json"
        private const val KEY_ICON_BEAUTY_PACK_PACKAGE = "icon_beauty_pack_package"
        private const val KEY_ICON_BEAUTY_ENABLED = "icon_beauty_enabled"
        private const val KEY_ICON_BEAUTY_APP_OVERRIDES_JSON = "icon_beauty_app_overrides_json"
        private const val KEY_ICON_BEAUTY_MASK = "icon_beauty_mask"
        private const val KEY_ICON_BEAUTY_BACKGROUND_COLOR = "icon_beauty_background_color"
        private const val KEY_PHOTO_WATERMARK_TEXT = "photo_watermark_text"
        private const val KEY_PHOTO_WATERMARK_POSITION = "photo_watermark_position"
        private const val KEY_PHOTO_WATERMARK_OPACITY = "photo_watermark_opacity"
        private const val KEY_PHOTO_WATERMARK_SIZE = "photo_watermark_size"
        private const val KEY_PHOTO_WATERMARK_COLOR = "photo_watermark_color"
        private const val KEY_COLOR_PICKER_ENVIRONMENT_COLOR = "color_picker_environment_color"
        private const val KEY_COLOR_PICKER_AVERAGE_COLOR = "color_picker_average_color"
        private const val KEY_COLOR_PICKER_ACCENT_COLOR = "color_picker_accent_color"
        private const val KEY_COLOR_PICKER_BEAUTIFIED_COLOR = "color_picker_beautified_color"
        private const val KEY_LIVE_PHOTO_PRESET_NAME = "live_photo_preset_name"
        private const val KEY_LIVE_PHOTO_LENGTH_SECONDS = "live_photo_length_seconds"
        private const val KEY_SELF_NOTIFY_TITLE = "self_notify_title"
        private const val KEY_SELF_NOTIFY_CONTENT = "self_notify_content"
        private const val KEY_SELF_NOTIFY_ITEMS_JSON = "self_notify_items_json"
        private const val KEY_SELF_NOTIFY_DELETED_BUILTIN_IDS = "self_notify_deleted_builtin_ids"
        private const val KEY_NOTIFICATION_POPUP_CUSTOM_PANEL_WIDGET_ID = "notification_popup_custom_panel_widget_id"
        private const val KEY_NOTIFICATION_MUSIC_VISUALIZER_STYLE = "notification_music_visualizer_style"
        private const val KEY_INSTALLATION_ID = "installation_id"
        private const val KEY_USAGE_LOG_QUEUE = "usage_log_queue"
        private const val KEY_LAST_USAGE_LOG_COLLECTION_REQUEST_AT = "last_usage_log_collection_request_at"
        private const val KEY_LAST_USAGE_LOG_COLLECTION_SYNC_AT = "last_usage_log_collection_sync_at"
        private const val KEY_DISMISSED_ANNOUNCEMENT_VERSION = "dismissed_announcement_version"
        private const val KEY_LAST_SOURCE_IMAGE_URI = "last_source_image_uri"
        private const val KEY_LAST_EXPORTED_IMAGE_URI = "last_exported_image_uri"
        private const val KEY_LAST_FRAME_NAME = "last_frame_name"
        private const val KEY_LAST_CANVAS_STYLE = "last_canvas_style"
        private const val KEY_SCREENSHOT_CANVAS_CUSTOM_COLOR = "screenshot_canvas_custom_color"
        private const val KEY_SCREENSHOT_CAPTION_SUBTITLE = "screenshot_caption_subtitle"
        private const val KEY_PHONE_FRAME_LIBRARY_JSON = "phone_frame_library_json"
        private const val KEY_SELECTED_PHONE_FRAME_ID = "selected_phone_frame_id"
        private const val KEY_AUTO_FRAME_SCREENSHOTS_ENABLED = "auto_frame_screenshots_enabled"
        private const val KEY_PROCESSED_SCREENSHOT_IDS = "processed_screenshot_ids"
        private const val KEY_LAST_WATCHED_SCREENSHOT_DATE_ADDED = "last_watched_screenshot_date_added"
        private const val KEY_LAST_WEATHER_STATUS_SUMMARY = "last_weather_status_summary"
        private const val KEY_LAST_WEATHER_LOCATION_NAME = "last_weather_location_name"
        private const val KEY_LAST_WEATHER_DESCRIPTION = "last_weather_description"
        private const val KEY_LAST_WEATHER_MAIN = "last_weather_main"
        private const val KEY_LAST_WEATHER_TEMPERATURE_C = "last_weather_temperature_c"
        private const val KEY_LAST_WEATHER_FEELS_LIKE_C = "last_weather_feels_like_c"
        private const val KEY_LAST_WEATHER_TIMEZONE_OFFSET_SECONDS = "last_weather_timezone_offset_seconds"

        // Together with the synchronized blocks below, @Volatile gives double-checked
        // initialization. A thread that sees a non-null value also sees a fully built store.
        @Volatile
        private var cachedDefaultPreferences: SharedPreferences? = null

        @Volatile
        private var cachedSecurePreferences: SharedPreferences? = null

        // The shared manager returned by getInstance. It is set once and never cleared.
        @Volatile
        private var sharedInstance: SharedPreferencesManager? = null

        // Double-checked lock on the companion object. Only the first caller's context is used to
        // build the instance; contexts passed later are ignored.
        fun getInstance(context: Context): SharedPreferencesManager {
            return sharedInstance ?: synchronized(this) {
                sharedInstance ?: SharedPreferencesManager(context.applicationContext).also { sharedInstance = it }
            }
        }

        // Caches the default preferences for the process. Every manager instance, however it was
        // created, ends up with this same SharedPreferences object.
        private fun obtainDefaultPreferences(context: Context): SharedPreferences {
            return cachedDefaultPreferences ?: synchronized(this) {
                cachedDefaultPreferences ?: PreferenceManager
                    .getDefaultSharedPreferences(context.applicationContext)
                    .also { cachedDefaultPreferences = it }
            }
        }

        // Any exception while building the master key or the encrypted file is caught by
        // runCatching, and the plain store is returned instead. The fallback is cached too, so
        // creation is not retried for the rest of the process.
        private fun obtainSecurePreferences(context: Context, fallback: SharedPreferences): SharedPreferences {
            return cachedSecurePreferences ?: synchronized(this) {
                cachedSecurePreferences ?: runCatching {
                    val appContext = context.applicationContext
                    // The master key uses the library's AES256_GCM scheme. It is created on first
                    // use and reused afterwards.
                    val masterKey = MasterKey.Builder(appContext)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build()
                    // Key names are encrypted with deterministic AES256_SIV, so the same key name
                    // always maps to the same stored entry and lookups work. Values use
                    // AES256_GCM.
                    EncryptedSharedPreferences.create(
                        appContext,
                        "icylivex_secure_prefs",
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                    )
                }.getOrDefault(fallback).also { cachedSecurePreferences = it }
            }
        }
    }

    /**
     * Defaults to true, so auto change is on until the user turns it off. The wallpaper, NFC and
     * overlay flags below follow the same pattern.
     */
    fun isAutoChangeEnabled(): Boolean {
        return prefs.getBoolean(KEY_AUTO_CHANGE_ENABLED, true)
    }

    fun setAutoChangeEnabled(value: Boolean) {
        prefs.edit { putBoolean(KEY_AUTO_CHANGE_ENABLED, value) }
    }

    fun isWallpaperChangeEnabled(): Boolean {
        return prefs.getBoolean(KEY_WALLPAPER_ENABLED, true)
    }

    fun setWallpaperChangeEnabled(value: Boolean) {
        prefs.edit { putBoolean(KEY_WALLPAPER_ENABLED, value) }
    }

    fun isNfcEnabled(): Boolean {
        return prefs.getBoolean(KEY_NFC_ENABLED, true)
    }

    fun setNfcEnabled(value: Boolean) {
        prefs.edit { putBoolean(KEY_NFC_ENABLED, value) }
    }

    fun getCurrentWeatherType(): String? {
        return prefs.getString(KEY_CURRENT_WEATHER_TYPE, null)
    }

    fun setCurrentWeatherType(value: String?) {
        prefs.edit { putString(KEY_CURRENT_WEATHER_TYPE, value) }
    }

    fun isOverlayEnabled(): Boolean {
        return prefs.getBoolean(KEY_OVERLAY_ENABLED, true)
    }

    fun setOverlayEnabled(value: Boolean) {
        prefs.edit { putBoolean(KEY_OVERLAY_ENABLED, value) }
    }

    fun getLastNfcTagId(): String? {
        return prefs.getString(KEY_LAST_NFC_TAG_ID, null)
    }

    fun setLastNfcTagId(value: String?) {
        prefs.edit { putString(KEY_LAST_NFC_TAG_ID, value) }
    }

    fun getLastNfcTextContent(): String? {
        return prefs.getString(KEY_LAST_NFC_TEXT_CONTENT, null)
    }

    fun setLastNfcTextContent(value: String?) {
        prefs.edit { putString(KEY_LAST_NFC_TEXT_CONTENT, value) }
    }

    /**
     * Unlike the flags above, the Bluetooth popup defaults to off.
     */
    fun isBluetoothPopupEnabled(): Boolean {
        return prefs.getBoolean(KEY_BLUETOOTH_POPUP_ENABLED, false)
    }

    fun setBluetoothPopupEnabled(value: Boolean) {
        prefs.edit { putBoolean(KEY_BLUETOOTH_POPUP_ENABLED, value) }
    }

    /**
     * An explicit stored choice always wins. The boolean default on the next line is never used,
     * because contains was checked first.
     */
    fun isWeatherWallpaperAutoUpdateEnabled(): Boolean {
        if (prefs.contains(KEY_WEATHER_WALLPAPER_AUTO_UPDATE_ENABLED)) {
            return prefs.getBoolean(KEY_WEATHER_WALLPAPER_AUTO_UPDATE_ENABLED, false)
        }
        // When the flag was never set, the answer comes from whether any weather data exists. A
        // fresh install with no key, summary or type gives false; a user who only saved an API key
        // gives true. Calling getOpenWeatherApiKey here can also move that key into the secure
        // store as a side effect.
        return getOpenWeatherApiKey().isNotBlank() || !getLastWeatherStatusSummary().isNullOrBlank() || !getCurrentWeatherType().isNullOrBlank()
    }

    fun setWeatherWallpaperAutoUpdateEnabled(value: Boolean) {
        prefs.edit { putBoolean(KEY_WEATHER_WALLPAPER_AUTO_UPDATE_ENABLED, value) }
    }

    fun isNotificationPopupEnabled(): Boolean {
        return prefs.getBoolean(KEY_NOTIFICATION_POPUP_ENABLED, false)
    }

    fun setNotificationPopupEnabled(value: Boolean) {
        prefs.edit { putBoolean(KEY_NOTIFICATION_POPUP_ENABLED, value) }
    }

    fun getHasCompletedInitialPermissionFlow(): Boolean {
        return prefs.getBoolean(KEY_INITIAL_PERMISSION_FLOW_COMPLETED, false)
    }

    fun setHasCompletedInitialPermissionFlow(value: Boolean) {
        prefs.edit { putBoolean(KEY_INITIAL_PERMISSION_FLOW_COMPLETED, value) }
    }

    fun getHasCompletedPosterIntro(): Boolean {
        return prefs.getBoolean(KEY_POSTER_INTRO_COMPLETED, false)
    }

    fun setHasCompletedPosterIntro(value: Boolean) {
        prefs.edit { putBoolean(KEY_POSTER_INTRO_COMPLETED, value) }
    }

    fun isNotificationPopupFilterEnabled(): Boolean {
        return prefs.getBoolean(KEY_NOTIFICATION_POPUP_FILTER_ENABLED, false)
    }

    fun setNotificationPopupFilterEnabled(value: Boolean) {
        prefs.edit { putBoolean(KEY_NOTIFICATION_POPUP_FILTER_ENABLED, value) }
    }

    /**
     * SharedPreferences may hand back its internal set instance. Callers should copy it before
     * changing it rather than mutate the result.
     */
    fun getNotificationPopupAllowedPackages(): Set<String> {
        return prefs.getStringSet(KEY_NOTIFICATION_POPUP_ALLOWED_PACKAGES, emptySet()) ?: emptySet()
    }

    fun setNotificationPopupAllowedPackages(value: Set<String>) {
        // toSet stores a fresh copy, so later changes to the caller's set can't reach the stored
        // value.
        prefs.edit { putStringSet(KEY_NOTIFICATION_POPUP_ALLOWED_PACKAGES, value.toSet()) }
    }

    fun isNotificationPopupLandscapeMusicOnlyEnabled(): Boolean {
        return prefs.getBoolean(KEY_NOTIFICATION_POPUP_LANDSCAPE_MUSIC_ONLY, false)
    }

    fun setNotificationPopupLandscapeMusicOnlyEnabled(value: Boolean) {
        prefs.edit { putBoolean(KEY_NOTIFICATION_POPUP_LANDSCAPE_MUSIC_ONLY, value) }
    }

    /**
     * Transient popups default to on, unlike the other popup options.
     */
    fun isNotificationPopupTransientEnabled(): Boolean {
        return prefs.getBoolean(KEY_NOTIFICATION_POPUP_TRANSIENT_ENABLED, true)
    }

    fun setNotificationPopupTransientEnabled(value: Boolean) {
        prefs.edit { putBoolean(KEY_NOTIFICATION_POPUP_TRANSIENT_ENABLED, value) }
    }

    /**
     * The parse of a null or malformed string is left to NotificationSystemControlPage. These
     * pages are also the legacy input that migrateNotificationPopupSystemControlItems converts
     * into items.
     */
    fun getNotificationPopupSystemControlPages(): List<NotificationSystemControlPage> {
        return NotificationSystemControlPage.parsePreferenceValue(
            prefs.getString(KEY_NOTIFICATION_POPUP_SYSTEM_CONTROL_PAGES, null)
        )
    }

    fun setNotificationPopupSystemControlPages(value: List<NotificationSystemControlPage>) {
        prefs.edit {
            putString(KEY_NOTIFICATION_POPUP_SYSTEM_CONTROL_PAGES, NotificationSystemControlPage.toPreferenceValue(value))
        }
    }

    /**
     * There are two routes into migration: no stored JSON at all, or JSON that is unparseable or
     * normalizes to nothing. Migration writes its result, so the next call reads stored JSON
     * instead of migrating again.
     */
    fun getNotificationPopupSystemControlItems(): List<NotificationSystemControlItem> {
        val rawJson = prefs.getString(KEY_NOTIFICATION_POPUP_SYSTEM_CONTROL_ITEMS, null)
        if (rawJson.isNullOrBlank()) {
            return migrateNotificationPopupSystemControlItems()
        }
        val type = object : TypeToken<List<NotificationSystemControlItem>>() {}.type
        // Older payloads carry no "enabled" field; their items are treated as enabled.
        val hasLocalEnabledState = rawJson.contains("\"enabled\"")
        val parsed = runCatching {
            gson.fromJson<List<NotificationSystemControlItem>>(rawJson, type)
        }.getOrNull()
            .orEmpty()
            .map { item -> if (hasLocalEnabledState) item else item.copy(enabled = true) }
        // Normalizing on read as well as on write keeps the stored and returned shapes the same
        // even for JSON written by hand or by other code.
        val normalized = NotificationSystemControlItem.normalize(parsed)
        return normalized.ifEmpty { migrateNotificationPopupSystemControlItems() }
    }

    /**
     * The value is normalized before it is serialized, so a later read parses the same list it
     * would return.
     */
    fun setNotificationPopupSystemControlItems(value: List<NotificationSystemControlItem>) {
        prefs.edit {
            putString(
                KEY_NOTIFICATION_POPUP_SYSTEM_CONTROL_ITEMS,
                gson.toJson(NotificationSystemControlItem.normalize(value))
            )
        }
    }

    /**
     * A blank value or a parse failure yields an empty list. Entries whose normalized() returns
     * null are dropped. For a repeated stableId, distinctBy keeps the first occurrence.
     */
    fun getNotificationPopupThirdPartyPanelAccess(): List<ThirdPartyControlPanelAccess> {
        val rawJson = prefs.getString(KEY_NOTIFICATION_POPUP_THIRD_PARTY_PANEL_ACCESS, null)
        if (rawJson.isNullOrBlank()) return emptyList()
        val type = object : TypeToken<List<ThirdPartyControlPanelAccess>>() {}.type
        return runCatching { gson.fromJson<List<ThirdPartyControlPanelAccess>>(rawJson, type) }
            .getOrNull()
            .orEmpty()
            .mapNotNull { it.normalized() }
            .distinctBy { it.stableId }
    }

    /**
     * Runs the same pipeline as the getter before writing, so a set followed by a get returns the
     * list unchanged.
     */
    fun setNotificationPopupThirdPartyPanelAccess(value: List<ThirdPartyControlPanelAccess>) {
        val normalized = value
            .mapNotNull { it.normalized() }
            .distinctBy { it.stableId }
        prefs.edit { putString(KEY_NOTIFICATION_POPUP_THIRD_PARTY_PANEL_ACCESS, gson.toJson(normalized)) }
    }

    /**
     * Each restored entry has its panel normalized and its elements reduced to snapshot form, is
     * flagged isRestoredSnapshot, and has its owner package trimmed. Entries with a blank owner or
     * a blank panel id are skipped. Duplicates by stableId keep the first one.
     */
    fun getNotificationPopupThirdPartyPanelSnapshots(): List<RegisteredThirdPartyControlPanel> {
        val rawJson = prefs.getString(KEY_NOTIFICATION_POPUP_THIRD_PARTY_PANEL_SNAPSHOTS, null)
        if (rawJson.isNullOrBlank()) return emptyList()
        val type = object : TypeToken<List<RegisteredThirdPartyControlPanel>>() {}.type
        return runCatching { gson.fromJson<List<RegisteredThirdPartyControlPanel>>(rawJson, type) }
            .getOrNull()
            .orEmpty()
            .mapNotNull { registered ->
                val panel = registered.panel.normalized()
                // isBlank gives the same answer before and after trimming, so checking the
                // untrimmed owner name matches the setter's check of the trimmed one.
                if (registered.ownerPackageName.isBlank() || panel.panelId.isBlank()) return@mapNotNull null
                registered.copy(
                    ownerPackageName = registered.ownerPackageName.trim(),
                    panel = panel.withElementsForSnapshot(panel.elements.map { it.toSnapshot() }),
                    isRestoredSnapshot = true
                )
            }
            .distinctBy { it.stableId }
    }

    /**
     * Mirrors the getter but filters after mapping. Every stored entry is therefore already
     * trimmed, in snapshot form and flagged as restored.
     */
    fun setNotificationPopupThirdPartyPanelSnapshots(value: List<RegisteredThirdPartyControlPanel>) {
        val normalized = value
            .map { registered ->
                val panel = registered.panel.normalized()
                registered.copy(
                    ownerPackageName = registered.ownerPackageName.trim(),
                    panel = panel.withElementsForSnapshot(panel.elements.map { it.toSnapshot() }),
                    isRestoredSnapshot = true
                )
            }
            .filter { it.ownerPackageName.isNotBlank() && it.panel.panelId.isNotBlank() }
            .distinctBy { it.stableId }
        prefs.edit { putString(KEY_NOTIFICATION_POPUP_THIRD_PARTY_PANEL_SNAPSHOTS, gson.toJson(normalized)) }
    }

    /**
     * A non-blank stored style wins. Without one, the legacy liquid-glass boolean decides. For
     * example, a store holding only that boolean as true yields "LIQUID_GLASS", and an empty store
     * yields "CLASSIC".
     */
    fun getNotificationPopupVisualStyle(): String {
        prefs.getString(KEY_NOTIFICATION_POPUP_VISUAL_STYLE, null)
            ?.takeIf { it.isNotBlank() }
            ?.let { return it }
        return if (prefs.getBoolean(KEY_NOTIFICATION_POPUP_LIQUID_GLASS, false)) {
            "LIQUID_GLASS"
        } else {
            "CLASSIC"
        }
    }

    /**
     * Both keys are written in one edit so the boolean stays in step with the style string. Any
     * style other than "LIQUID_GLASS", including an unknown one, sets it to false.
     */
    fun setNotificationPopupVisualStyle(value: String) {
        prefs.edit {
            putString(KEY_NOTIFICATION_POPUP_VISUAL_STYLE, value)
            putBoolean(KEY_NOTIFICATION_POPUP_LIQUID_GLASS, value == "LIQUID_GLASS")
        }
    }

    /**
     * Both a missing key and a stored blank string come back as "STACK".
     */
    fun getNotificationPopupContainerStyle(): String {
        return prefs.getString(KEY_NOTIFICATION_POPUP_CONTAINER_STYLE, "STACK")
            ?.takeIf { it.isNotBlank() }
            ?: "STACK"
    }

    fun setNotificationPopupContainerStyle(value: String) {
        prefs.edit { putString(KEY_NOTIFICATION_POPUP_CONTAINER_STYLE, value) }
    }

    /**
     * The value is clamped on read and on write. A stored 140 reads as 100 and -5 reads as 0, so a
     * value written by another path can't escape the range.
     */
    fun getNotificationPopupLiquidGlassOpacityPercent(): Int {
        return prefs.getInt(KEY_NOTIFICATION_POPUP_LIQUID_GLASS_OPACITY, 100).coerceIn(0, 100)
    }

    fun setNotificationPopupLiquidGlassOpacityPercent(value: Int) {
        prefs.edit { putInt(KEY_NOTIFICATION_POPUP_LIQUID_GLASS_OPACITY, value.coerceIn(0, 100)) }
    }

    /**
     * Blank or missing values fall back to the spectrum-bars preference value. The setter does not
     * check that a stored value names a real style.
     */
    fun getNotificationMusicVisualizerStyle(): String {
        return prefs.getString(
            KEY_NOTIFICATION_MUSIC_VISUALIZER_STYLE,
            MusicVisualizerStyle.SPECTRUM_BARS.preferenceValue
        )?.takeIf { it.isNotBlank() } ?: MusicVisualizerStyle.SPECTRUM_BARS.preferenceValue
    }

    fun setNotificationMusicVisualizerStyle(value: String) {
        prefs.edit { putString(KEY_NOTIFICATION_MUSIC_VISUALIZER_STYLE, value) }
    }

    /**
     * Derived from the visual style string, so a style stored explicitly as "CLASSIC" overrides
     * the legacy boolean.
     */
    fun isNotificationPopupLiquidGlassEnabled(): Boolean {
        return getNotificationPopupVisualStyle() == "LIQUID_GLASS"
    }

    fun setNotificationPopupLiquidGlassEnabled(value: Boolean) {
        setNotificationPopupVisualStyle(if (value) "LIQUID_GLASS" else "CLASSIC")
    }

    /**
     * Same blank-to-default rule as the visualizer style, with DYNAMIC as the fallback.
     */
    fun getNotificationPopupBarColorMode(): String {
        return prefs.getString(
            KEY_NOTIFICATION_POPUP_BAR_COLOR_MODE,
            NotificationPopupBarColorMode.DYNAMIC.preferenceValue
        )?.takeIf { it.isNotBlank() } ?: NotificationPopupBarColorMode.DYNAMIC.preferenceValue
    }

    fun setNotificationPopupBarColorMode(value: String) {
        prefs.edit { putString(KEY_NOTIFICATION_POPUP_BAR_COLOR_MODE, value) }
    }

    /**
     * The value is trimmed and uppercased on both sides. " #5c8dff" is stored and read as
     * "#5C8DFF". Blank falls back to "#000000", and the string is never checked to be a valid
     * color.
     */
    fun getNotificationPopupCustomBarColorHex(): String {
        return prefs.getString(KEY_NOTIFICATION_POPUP_BAR_CUSTOM_COLOR, "#000000")
            ?.trim()
            ?.uppercase()
            ?.takeIf { it.isNotBlank() }
            ?: "#000000"
    }

    fun setNotificationPopupCustomBarColorHex(value: String) {
        prefs.edit { putString(KEY_NOTIFICATION_POPUP_BAR_CUSTOM_COLOR, value.trim().uppercase()) }
    }

    /**
     * Stored as one comma-joined string. Reading splits, trims, drops blanks and removes
     * duplicates in first-seen order. For example " a, b,,a" reads as [a, b].
     */
    fun getNotificationPopupCustomPanelShortcutPackages(): List<String> {
        return prefs.getString(KEY_NOTIFICATION_POPUP_CUSTOM_PANEL_SHORTCUT_PACKAGES, "")
            .orEmpty()
            .split(',')
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
    }

    /**
     * Only duplicates are removed before joining. Whitespace around entries is cleaned up on the
     * next read instead.
     */
    fun setNotificationPopupCustomPanelShortcutPackages(value: List<String>) {
        prefs.edit {
            putString(
                KEY_NOTIFICATION_POPUP_CUSTOM_PANEL_SHORTCUT_PACKAGES,
                value.distinct().joinToString(",")
            )
        }
    }

    /**
     * The contains check separates "no widget" (null) from a stored id of 0. The setter removes
     * the key for null.
     */
    fun getNotificationPopupCustomPanelWidgetId(): Int? {
        return if (prefs.contains(KEY_NOTIFICATION_POPUP_CUSTOM_PANEL_WIDGET_ID)) {
            prefs.getInt(KEY_NOTIFICATION_POPUP_CUSTOM_PANEL_WIDGET_ID, 0)
        } else {
            null
        }
    }

    fun setNotificationPopupCustomPanelWidgetId(value: Int?) {
        prefs.edit {
            if (value == null) {
                remove(KEY_NOTIFICATION_POPUP_CUSTOM_PANEL_WIDGET_ID)
            } else {
                putInt(KEY_NOTIFICATION_POPUP_CUSTOM_PANEL_WIDGET_ID, value)
            }
        }
    }

    /**
     * Both accessors go through the secure store, and the first read moves any plain-file copy
     * across. A missing key reads as "", not null.
     */
    fun getOpenWeatherApiKey(): String {
        return readSecureString(KEY_OPEN_WEATHER_API_KEY)
    }

    fun setOpenWeatherApiKey(value: String) {
        writeSecureString(KEY_OPEN_WEATHER_API_KEY, value)
    }

    /**
     * Base URL set under "weather_base_url" to point the weather client at another server; null
     * keeps the client's own URL. Read from this context's store, not the cached one.
     */
    fun getWeatherBaseUrl(): String? =
        PreferenceManager.getDefaultSharedPreferences(appContext).getString("weather_base_url", null)?.takeIf { it.isNotBlank() }

    /**
     * Kept in the secure store with the same read-time migration as the API key.
     */
    fun getLastMusicAppPackageName(): String {
        return readSecureString(KEY_LAST_MUSIC_APP_PACKAGE)
    }

    fun setLastMusicAppPackageName(value: String) {
        writeSecureString(KEY_LAST_MUSIC_APP_PACKAGE, value)
    }

    /**
     * Boot auto start defaults to on. The permission-requested and hide-recents flags below
     * default to off.
     */
    fun isBootAutoStartEnabled(): Boolean {
        return prefs.getBoolean(KEY_BOOT_AUTO_START_ENABLED, true)
    }

    fun setBootAutoStartEnabled(value: Boolean) {
        prefs.edit { putBoolean(KEY_BOOT_AUTO_START_ENABLED, value) }
    }

    fun getHasRequestedAutoStartPermission(): Boolean {
        return prefs.getBoolean(KEY_AUTO_START_PERMISSION_REQUESTED, false)
    }

    fun setHasRequestedAutoStartPermission(value: Boolean) {
        prefs.edit { putBoolean(KEY_AUTO_START_PERMISSION_REQUESTED, value) }
    }

    fun isHideRecentsTaskCardEnabled(): Boolean {
        return prefs.getBoolean(KEY_HIDE_RECENTS_TASK_CARD, false)
    }

    fun setHideRecentsTaskCardEnabled(value: Boolean) {
        prefs.edit { putBoolean(KEY_HIDE_RECENTS_TASK_CARD, value) }
    }

    /**
     * A missing, blank or unparseable value all read as null, which callers cannot tell apart from
     * being logged out. Only the secure store is consulted.
     */
    fun getAuthSession(): AuthSession? {
        val rawJson = securePrefs.getString(KEY_AUTH_SESSION, null)?.takeIf { it.isNotBlank() } ?: return null
        return runCatching { gson.fromJson(rawJson, AuthSession::class.java) }.getOrNull()
    }

    /**
     * The nested prefs edit applies before the outer secure edit does. So even when both stores
     * are the same object, the outer put or remove lands last. In both branches the plain-file
     * copy is removed.
     */
    fun setAuthSession(value: AuthSession?) {
        securePrefs.edit {
            if (value == null) {
                remove(KEY_AUTH_SESSION)
                prefs.edit { remove(KEY_AUTH_SESSION) }
            } else {
                putString(KEY_AUTH_SESSION, gson.toJson(value))
                prefs.edit { remove(KEY_AUTH_SESSION) }
            }
        }
    }

    /**
     * Parses the session JSON on every call, so corrupt data counts as no session.
     */
    fun getHasAuthSession(): Boolean {
        return getAuthSession() != null
    }

    /**
     * Stored like the API key. A blank email reads as "".
     */
    fun getLastLoginEmail(): String {
        return readSecureString(KEY_LAST_LOGIN_EMAIL)
    }

    fun setLastLoginEmail(value: String) {
        writeSecureString(KEY_LAST_LOGIN_EMAIL, value)
    }

    /**
     * Each wrapper passes a fixed feature id to toolboxPanelVisible. Only the first six ids have a
     * legacy key; the rest default to visible through the new key alone.
     */
    fun isWeatherWallpaperPanelVisible(): Boolean = toolboxPanelVisible("WEATHER_WALLPAPER")

    fun setWeatherWallpaperPanelVisible(value: Boolean) = setToolboxPanelVisible("WEATHER_WALLPAPER", value)

    fun isNfcWallpaperPanelVisible(): Boolean = toolboxPanelVisible("NFC_WALLPAPER")

    fun setNfcWallpaperPanelVisible(value: Boolean) = setToolboxPanelVisible("NFC_WALLPAPER", value)

    fun isNfcPopupPanelVisible(): Boolean = toolboxPanelVisible("NFC_POPUP")

    fun setNfcPopupPanelVisible(value: Boolean) = setToolboxPanelVisible("NFC_POPUP", value)

    fun isBluetoothPopupPanelVisible(): Boolean = toolboxPanelVisible("BLUETOOTH_POPUP")

    fun setBluetoothPopupPanelVisible(value: Boolean) = setToolboxPanelVisible("BLUETOOTH_POPUP", value)

    fun isBatteryPanelVisible(): Boolean = toolboxPanelVisible("BATTERY")

    fun setBatteryPanelVisible(value: Boolean) = setToolboxPanelVisible("BATTERY", value)

    fun isScreenshotPanelVisible(): Boolean = toolboxPanelVisible("FRAMED_SCREENSHOT")

    fun setScreenshotPanelVisible(value: Boolean) = setToolboxPanelVisible("FRAMED_SCREENSHOT", value)

    fun isMusicPadPanelVisible(): Boolean = toolboxPanelVisible("MUSIC_PAD")

    fun setMusicPadPanelVisible(value: Boolean) = setToolboxPanelVisible("MUSIC_PAD", value)

    fun isClipboardPanelVisible(): Boolean = toolboxPanelVisible("CLIPBOARD")

    fun setClipboardPanelVisible(value: Boolean) = setToolboxPanelVisible("CLIPBOARD", value)

    fun isGalleryPanelVisible(): Boolean = toolboxPanelVisible("GALLERY")

    fun setGalleryPanelVisible(value: Boolean) = setToolboxPanelVisible("GALLERY", value)

    fun isAudioTunerPanelVisible(): Boolean = toolboxPanelVisible("AUDIO_TUNER")

    fun setAudioTunerPanelVisible(value: Boolean) = setToolboxPanelVisible("AUDIO_TUNER", value)

    fun isRemotePanelVisible(): Boolean = toolboxPanelVisible("REMOTE")

    fun setRemotePanelVisible(value: Boolean) = setToolboxPanelVisible("REMOTE", value)

    fun isHapticBlockPanelVisible(): Boolean = toolboxPanelVisible("HAPTIC_BLOCK")

    fun setHapticBlockPanelVisible(value: Boolean) = setToolboxPanelVisible("HAPTIC_BLOCK", value)

    fun isStatusBoardPanelVisible(): Boolean = toolboxPanelVisible("STATUS_BOARD")

    fun setStatusBoardPanelVisible(value: Boolean) = setToolboxPanelVisible("STATUS_BOARD", value)

    fun isColorPickerPanelVisible(): Boolean = toolboxPanelVisible("COLOR_PICKER")

    fun setColorPickerPanelVisible(value: Boolean) = setToolboxPanelVisible("COLOR_PICKER", value)

    fun isSpeedTestPanelVisible(): Boolean = toolboxPanelVisible("SPEED_TEST")

    fun setSpeedTestPanelVisible(value: Boolean) = setToolboxPanelVisible("SPEED_TEST", value)

    fun isSelfNotifyPanelVisible(): Boolean = toolboxPanelVisible("SELF_NOTIFY")

    fun setSelfNotifyPanelVisible(value: Boolean) = setToolboxPanelVisible("SELF_NOTIFY", value)

    fun isCompassPanelVisible(): Boolean = toolboxPanelVisible("COMPASS")

    fun setCompassPanelVisible(value: Boolean) = setToolboxPanelVisible("COMPASS", value)

    /**
     * Ids are trimmed and uppercased on read, so " clipboard " and "CLIPBOARD" count as one
     * favorite. Blank entries are dropped.
     */
    fun getToolboxFavoriteFeatureIds(): Set<String> {
        return prefs.getStringSet(KEY_TOOLBOX_FAVORITE_FEATURE_IDS, emptySet())
            ?.asSequence()
            ?.map { it.trim().uppercase() }
            ?.filter { it.isNotBlank() }
            ?.toSet()
            ?: emptySet()
    }

    /**
     * Applies the same normalization as the getter, so the stored set never holds blank or
     * mixed-case ids.
     */
    fun setToolboxFavoriteFeatureIds(value: Set<String>) {
        prefs.edit { putStringSet(KEY_TOOLBOX_FAVORITE_FEATURE_IDS, value.map { it.trim().uppercase() }.filter { it.isNotBlank() }.toSet()) }
    }

    /**
     * A blank id is ignored. Otherwise the current set is read, the id added or removed, and the
     * whole set written back. Adding an id that is already present still performs a write.
     */
    fun setToolboxFeatureFavorite(featureId: String, favorite: Boolean) {
        val normalized = featureId.trim().uppercase()
        if (normalized.isBlank()) return
        setToolboxFavoriteFeatureIds(
            if (favorite) getToolboxFavoriteFeatureIds() + normalized else getToolboxFavoriteFeatureIds() - normalized
        )
    }

    /**
     * A missing key, a parse failure or a null parse all give an empty map. Keys are normalized
     * and negative counts clamped to 0. When two raw keys normalize to the same id, mapKeys keeps
     * the later entry.
     */
    fun getToolboxFeatureUsageCounts(): Map<String, Int> {
        val rawJson = prefs.getString(KEY_TOOLBOX_FEATURE_USAGE_COUNTS, null) ?: return emptyMap()
        val type = object : TypeToken<Map<String, Int>>() {}.type
        return runCatching<Map<String, Int>> { gson.fromJson(rawJson, type) }
            .getOrNull()
            .orEmpty()
            .mapKeys { it.key.trim().uppercase() }
            .mapValues { it.value.coerceAtLeast(0) }
            .filterKeys { it.isNotBlank() }
    }

    /**
     * The same normalization runs before writing, so stored counts are already uppercase and
     * non-negative.
     */
    fun setToolboxFeatureUsageCounts(value: Map<String, Int>) {
        val normalized = value
            .mapKeys { it.key.trim().uppercase() }
            .mapValues { it.value.coerceAtLeast(0) }
            .filterKeys { it.isNotBlank() }
        prefs.edit { putString(KEY_TOOLBOX_FEATURE_USAGE_COUNTS, gson.toJson(normalized)) }
    }

    /**
     * A blank id is ignored. With stored {"CLIPBOARD":2}, incrementing " clipboard" writes 3, and
     * an id not yet stored writes 1.
     */
    fun incrementToolboxFeatureUsage(featureId: String) {
        val normalized = featureId.trim().uppercase()
        if (normalized.isBlank()) return
        val counts = getToolboxFeatureUsageCounts()
        setToolboxFeatureUsageCounts(counts + (normalized to (counts[normalized].orZero() + 1)))
    }

    /**
     * There are three steps. For "battery", the new key "toolbox_panel_visible_battery" is checked
     * first; if it is absent, the legacy battery key is read; if that is absent too, the panel
     * counts as visible.
     */
    fun toolboxPanelVisible(featureId: String): Boolean {
        val normalized = featureId.trim().uppercase()
        val key = toolboxPanelVisibleKey(normalized)
        if (prefs.contains(key)) return prefs.getBoolean(key, true)
        val legacyKey = legacyToolboxPanelVisibleKey(normalized)
        return if (legacyKey != null) prefs.getBoolean(legacyKey, true) else true
    }

    /**
     * The new key and, when one exists, the legacy key are written in one edit, so both lookup
     * paths give the same answer afterwards.
     */
    fun setToolboxPanelVisible(featureId: String, visible: Boolean) {
        val normalized = featureId.trim().uppercase()
        val key = toolboxPanelVisibleKey(normalized)
        prefs.edit {
            putBoolean(key, visible)
            val legacyKey = legacyToolboxPanelVisibleKey(normalized)
            if (legacyKey != null) {
                putBoolean(legacyKey, visible)
            }
        }
    }

    @Synchronized
    fun nextIcyControlPanelSyncRevision(minimumExclusive: Long = 0L): Long {
        val current = prefs.getLong(KEY_ICY_CONTROL_PANEL_SYNC_REVISION, 0L)
        val next = nextIcyControlPanelRevision(current, System.currentTimeMillis(), minimumExclusive)
        prefs.edit(commit = true) {
            putLong(KEY_ICY_CONTROL_PANEL_SYNC_REVISION, next)
        }
        return next
    }

    /**
     * The feature id arrives uppercased from the callers above and is lowercased here for the key
     * name.
     */
    private fun toolboxPanelVisibleKey(featureId: String): String = KEY_TOOLBOX_PANEL_VISIBLE_PREFIX + featureId.lowercase()

    /**
     * Only these six ids have a legacy key. For any other id this returns null, and only the
     * prefixed key is used.
     */
    private fun legacyToolboxPanelVisibleKey(featureId: String): String? {
        return when (featureId) {
            "WEATHER_WALLPAPER" -> KEY_TOOLBOX_PANEL_WEATHER_WALLPAPER_VISIBLE
            "NFC_WALLPAPER" -> KEY_TOOLBOX_PANEL_NFC_WALLPAPER_VISIBLE
            "NFC_POPUP" -> KEY_TOOLBOX_PANEL_NFC_POPUP_VISIBLE
            "BLUETOOTH_POPUP" -> KEY_TOOLBOX_PANEL_BLUETOOTH_POPUP_VISIBLE
            "BATTERY" -> KEY_TOOLBOX_PANEL_BATTERY_VISIBLE
            "FRAMED_SCREENSHOT" -> KEY_TOOLBOX_PANEL_SCREENSHOT_VISIBLE
            else -> null
        }
    }

    /**
     * Lets a missing count in the increment be treated as 0.
     */
    private fun Int?.orZero(): Int = this ?: 0

    /**
     * The default is passed as a string, so what happens to an unknown or missing value is decided
     * by fromPreferenceValue.
     */
    fun getIcyControlPanelLanguage(): IcyControlPanelLanguage {
        return IcyControlPanelLanguage.fromPreferenceValue(
            prefs.getString(KEY_ICY_CONTROL_PANEL_LANGUAGE, IcyControlPanelLanguage.CHINESE.preferenceValue)
        )
    }

    fun setIcyControlPanelLanguage(value: IcyControlPanelLanguage) {
        prefs.edit { putString(KEY_ICY_CONTROL_PANEL_LANGUAGE, value.preferenceValue) }
    }

    fun getShowBatteryStatusPanel(): Boolean {
        return true
    }

    fun setShowBatteryStatusPanel(value: Boolean) {
        prefs.edit { putBoolean(KEY_BATTERY_SHOW_STATUS_PANEL, true) }
    }

    /**
     * The chart panel defaults to hidden.
     */
    fun getShowBatteryChartPanel(): Boolean = prefs.getBoolean(KEY_BATTERY_SHOW_CHART_PANEL, false)

    fun setShowBatteryChartPanel(value: Boolean) {
        prefs.edit { putBoolean(KEY_BATTERY_SHOW_CHART_PANEL, value) }
    }

    /**
     * The JSON-backed getters here and below return raw text and never parse it. "[]" or "{}" is
     * the value when nothing is stored, and orEmpty guards against a null return.
     */
    fun getBatterySampleHistoryJson(): String = prefs.getString(KEY_BATTERY_SAMPLE_HISTORY, "[]").orEmpty()

    fun setBatterySampleHistoryJson(value: String) {
        prefs.edit { putString(KEY_BATTERY_SAMPLE_HISTORY, value) }
    }

    fun getSpeedTestHistoryJson(): String = prefs.getString(KEY_SPEED_TEST_HISTORY_JSON, "[]").orEmpty()

    fun setSpeedTestHistoryJson(value: String) {
        prefs.edit { putString(KEY_SPEED_TEST_HISTORY_JSON, value) }
    }

    fun isAudioTunerEnabled(): Boolean = prefs.getBoolean(KEY_AUDIO_TUNER_ENABLED, false)

    fun setAudioTunerEnabled(value: Boolean) {
        prefs.edit { putBoolean(KEY_AUDIO_TUNER_ENABLED, value) }
    }

    fun getAudioTunerBandGainsJson(): String = prefs.getString(KEY_AUDIO_TUNER_BAND_GAINS, "{}").orEmpty()

    fun setAudioTunerBandGainsJson(value: String) {
        prefs.edit { putString(KEY_AUDIO_TUNER_BAND_GAINS, value) }
    }

    /**
     * The remote profile getters default to fixed profile ids until the user picks another one.
     */
    fun getRemoteTvProfileId(): String = prefs.getString(KEY_REMOTE_TV_PROFILE_ID, "tv_lg_55un7300").orEmpty()

    fun setRemoteTvProfileId(value: String) {
        prefs.edit { putString(KEY_REMOTE_TV_PROFILE_ID, value) }
    }

    fun getRemoteAcProfileId(): String = prefs.getString(KEY_REMOTE_AC_PROFILE_ID, "ac_gree_kfr70_a1").orEmpty()

    fun setRemoteAcProfileId(value: String) {
        prefs.edit { putString(KEY_REMOTE_AC_PROFILE_ID, value) }
    }

    fun getHapticLastDeviceAddress(): String = prefs.getString(KEY_HAPTIC_LAST_DEVICE_ADDRESS, "").orEmpty()

    fun setHapticLastDeviceAddress(value: String) {
        prefs.edit { putString(KEY_HAPTIC_LAST_DEVICE_ADDRESS, value) }
    }

    fun getHapticTesterWaveform(): String = prefs.getString(KEY_HAPTIC_TESTER_WAVEFORM, "click").orEmpty()

    fun setHapticTesterWaveform(value: String) {
        prefs.edit { putString(KEY_HAPTIC_TESTER_WAVEFORM, value) }
    }

    /**
     * The haptic tester power and duration have fixed defaults and are never clamped here. Callers
     * must bound the values themselves.
     */
    fun getHapticTesterPower(): Int = prefs.getInt(KEY_HAPTIC_TESTER_POWER, 78)

    fun setHapticTesterPower(value: Int) {
        prefs.edit { putInt(KEY_HAPTIC_TESTER_POWER, value) }
    }

    fun getHapticTesterDuration(): Int = prefs.getInt(KEY_HAPTIC_TESTER_DURATION, 180)

    fun setHapticTesterDuration(value: Int) {
        prefs.edit { putInt(KEY_HAPTIC_TESTER_DURATION, value) }
    }

    fun isAdBlockerEnabled(): Boolean = prefs.getBoolean(KEY_AD_BLOCKER_ENABLED, false)

    fun setAdBlockerEnabled(value: Boolean) {
        prefs.edit { putBoolean(KEY_AD_BLOCKER_ENABLED, value) }
    }

    fun getAdBlockActivitiesJson(): String = prefs.getString(KEY_AD_BLOCK_ACTIVITIES_JSON, "[]").orEmpty()

    fun setAdBlockActivitiesJson(value: String) {
        prefs.edit { putString(KEY_AD_BLOCK_ACTIVITIES_JSON, value) }
    }

    fun getAdBlockBlockedHostsJson(): String = prefs.getString(KEY_AD_BLOCK_BLOCKED_HOSTS_JSON, "[]").orEmpty()

    fun setAdBlockBlockedHostsJson(value: String) {
        prefs.edit { putString(KEY_AD_BLOCK_BLOCKED_HOSTS_JSON, value) }
    }

    fun getIconBeautyPackPackage(): String = prefs.getString(KEY_ICON_BEAUTY_PACK_PACKAGE, "").orEmpty()

    fun setIconBeautyPackPackage(value: String) {
        prefs.edit { putString(KEY_ICON_BEAUTY_PACK_PACKAGE, value) }
    }

    fun getIconBeautyEnabled(): Boolean = prefs.getBoolean(KEY_ICON_BEAUTY_ENABLED, false)

    fun setIconBeautyEnabled(value: Boolean) {
        prefs.edit { putBoolean(KEY_ICON_BEAUTY_ENABLED, value) }
    }

    fun getIconBeautyAppOverridesJson(): String = prefs.getString(KEY_ICON_BEAUTY_APP_OVERRIDES_JSON, "{}").orEmpty()

    fun setIconBeautyAppOverridesJson(value: String) {
        prefs.edit { putString(KEY_ICON_BEAUTY_APP_OVERRIDES_JSON, value) }
    }

    fun getIconBeautyMask(): String = prefs.getString(KEY_ICON_BEAUTY_MASK, "squircle").orEmpty()

    fun setIconBeautyMask(value: String) {
        prefs.edit { putString(KEY_ICON_BEAUTY_MASK, value) }
    }

    /**
     * The icon background and watermark colors are stored as packed ARGB ints, with Color.WHITE as
     * the default.
     */
    fun getIconBeautyBackgroundColor(): Int = prefs.getInt(KEY_ICON_BEAUTY_BACKGROUND_COLOR, Color.WHITE)

    fun setIconBeautyBackgroundColor(value: Int) {
        prefs.edit { putInt(KEY_ICON_BEAUTY_BACKGROUND_COLOR, value) }
    }

    fun getPhotoWatermarkText(): String = prefs.getString(KEY_PHOTO_WATERMARK_TEXT, "IcyBox").orEmpty()

    fun setPhotoWatermarkText(value: String) {
        prefs.edit { putString(KEY_PHOTO_WATERMARK_TEXT, value) }
    }

    fun getPhotoWatermarkPosition(): String = prefs.getString(KEY_PHOTO_WATERMARK_POSITION, "bottom_right").orEmpty()

    fun setPhotoWatermarkPosition(value: String) {
        prefs.edit { putString(KEY_PHOTO_WATERMARK_POSITION, value) }
    }

    fun getPhotoWatermarkOpacity(): Int = prefs.getInt(KEY_PHOTO_WATERMARK_OPACITY, 72)

    fun setPhotoWatermarkOpacity(value: Int) {
        prefs.edit { putInt(KEY_PHOTO_WATERMARK_OPACITY, value) }
    }

    fun getPhotoWatermarkSize(): Int = prefs.getInt(KEY_PHOTO_WATERMARK_SIZE, 7)

    fun setPhotoWatermarkSize(value: Int) {
        prefs.edit { putInt(KEY_PHOTO_WATERMARK_SIZE, value) }
    }

    fun getPhotoWatermarkColor(): Int = prefs.getInt(KEY_PHOTO_WATERMARK_COLOR, Color.WHITE)

    fun setPhotoWatermarkColor(value: Int) {
        prefs.edit { putInt(KEY_PHOTO_WATERMARK_COLOR, value) }
    }

    /**
     * The default is a fixed gray-blue built with Color.rgb, so it is fully opaque.
     */
    fun getColorPickerEnvironmentColor(): Int = prefs.getInt(KEY_COLOR_PICKER_ENVIRONMENT_COLOR, Color.rgb(96, 125, 139))

    fun setColorPickerEnvironmentColor(value: Int) {
        prefs.edit { putInt(KEY_COLOR_PICKER_ENVIRONMENT_COLOR, value) }
    }

    /**
     * The average and accent colors default to whatever the environment color is now. Until they
     * are stored themselves, they follow changes to it.
     */
    fun getColorPickerAverageColor(): Int = prefs.getInt(KEY_COLOR_PICKER_AVERAGE_COLOR, getColorPickerEnvironmentColor())

    fun setColorPickerAverageColor(value: Int) {
        prefs.edit { putInt(KEY_COLOR_PICKER_AVERAGE_COLOR, value) }
    }

    fun getColorPickerAccentColor(): Int = prefs.getInt(KEY_COLOR_PICKER_ACCENT_COLOR, getColorPickerEnvironmentColor())

    fun setColorPickerAccentColor(value: Int) {
        prefs.edit { putInt(KEY_COLOR_PICKER_ACCENT_COLOR, value) }
    }

    fun getColorPickerBeautifiedColor(): Int = prefs.getInt(KEY_COLOR_PICKER_BEAUTIFIED_COLOR, Color.rgb(74, 128, 157))

    fun setColorPickerBeautifiedColor(value: Int) {
        prefs.edit { putInt(KEY_COLOR_PICKER_BEAUTIFIED_COLOR, value) }
    }

    /**
     * Preset name and length are stored as given, with no check that the preset exists.
     */
    fun getLivePhotoPresetName(): String = prefs.getString(KEY_LIVE_PHOTO_PRESET_NAME, "FHD_120").orEmpty()

    fun setLivePhotoPresetName(value: String) {
        prefs.edit { putString(KEY_LIVE_PHOTO_PRESET_NAME, value) }
    }

    fun getLivePhotoLengthSeconds(): Int = prefs.getInt(KEY_LIVE_PHOTO_LENGTH_SECONDS, 3)

    fun setLivePhotoLengthSeconds(value: Int) {
        prefs.edit { putInt(KEY_LIVE_PHOTO_LENGTH_SECONDS, value) }
    }

    /**
     * The self-notify title and content default to fixed literals. A stored empty string is
     * returned as is, not replaced by the default.
     */
    fun getSelfNotifyTitle(): String = prefs.getString(KEY_SELF_NOTIFY_TITLE, "冰云对己通知").orEmpty()

    fun setSelfNotifyTitle(value: String) {
        prefs.edit { putString(KEY_SELF_NOTIFY_TITLE, value) }
    }

    fun getSelfNotifyContent(): String = prefs.getString(KEY_SELF_NOTIFY_CONTENT, "记得做现在重要的事").orEmpty()

    fun setSelfNotifyContent(value: String) {
        prefs.edit { putString(KEY_SELF_NOTIFY_CONTENT, value) }
    }

    fun getSelfNotifyItemsJson(): String = prefs.getString(KEY_SELF_NOTIFY_ITEMS_JSON, "[]").orEmpty()

    fun setSelfNotifyItemsJson(value: String) {
        prefs.edit { putString(KEY_SELF_NOTIFY_ITEMS_JSON, value) }
    }

    /**
     * Returned as stored. orEmpty covers a null result.
     */
    fun getSelfNotifyDeletedBuiltInIds(): Set<String> =
        prefs.getStringSet(KEY_SELF_NOTIFY_DELETED_BUILTIN_IDS, emptySet()).orEmpty()

    fun setSelfNotifyDeletedBuiltInIds(value: Set<String>) {
        prefs.edit { putStringSet(KEY_SELF_NOTIFY_DELETED_BUILTIN_IDS, value.toSet()) }
    }

    fun getLastSourceImageUri(): String = prefs.getString(KEY_LAST_SOURCE_IMAGE_URI, "").orEmpty()

    fun setLastSourceImageUri(value: String) {
        prefs.edit { putString(KEY_LAST_SOURCE_IMAGE_URI, value) }
    }

    fun getLastExportedImageUri(): String = prefs.getString(KEY_LAST_EXPORTED_IMAGE_URI, "").orEmpty()

    fun setLastExportedImageUri(value: String) {
        prefs.edit { putString(KEY_LAST_EXPORTED_IMAGE_URI, value) }
    }

    fun getLastFrameName(): String = prefs.getString(KEY_LAST_FRAME_NAME, "").orEmpty()

    fun setLastFrameName(value: String) {
        prefs.edit { putString(KEY_LAST_FRAME_NAME, value) }
    }

    fun getLastCanvasStyle(): String = prefs.getString(KEY_LAST_CANVAS_STYLE, "").orEmpty()

    fun setLastCanvasStyle(value: String) {
        prefs.edit { putString(KEY_LAST_CANVAS_STYLE, value) }
    }

    /**
     * The Elvis fallback repeats the default for the rare null return, so callers always get a
     * non-null string.
     */
    fun getScreenshotCanvasCustomColor(): String = prefs.getString(KEY_SCREENSHOT_CANVAS_CUSTOM_COLOR, "#5C8DFF") ?: "#5C8DFF"

    fun setScreenshotCanvasCustomColor(value: String) {
        prefs.edit { putString(KEY_SCREENSHOT_CANVAS_CUSTOM_COLOR, value) }
    }

    fun getScreenshotCaptionSubtitle(): String = prefs.getString(KEY_SCREENSHOT_CAPTION_SUBTITLE, "Framed Android screenshot by icy ecosystem")
        ?: "Framed Android screenshot by icy ecosystem"

    fun setScreenshotCaptionSubtitle(value: String) {
        prefs.edit { putString(KEY_SCREENSHOT_CAPTION_SUBTITLE, value) }
    }

    fun getPhoneFrameLibraryJson(): String = prefs.getString(KEY_PHONE_FRAME_LIBRARY_JSON, "[]").orEmpty()

    fun setPhoneFrameLibraryJson(value: String) {
        prefs.edit { putString(KEY_PHONE_FRAME_LIBRARY_JSON, value) }
    }

    fun getSelectedPhoneFrameId(): String = prefs.getString(KEY_SELECTED_PHONE_FRAME_ID, "").orEmpty()

    fun setSelectedPhoneFrameId(value: String) {
        prefs.edit { putString(KEY_SELECTED_PHONE_FRAME_ID, value) }
    }

    fun getAutoFrameScreenshotsEnabled(): Boolean = prefs.getBoolean(KEY_AUTO_FRAME_SCREENSHOTS_ENABLED, false)

    fun setAutoFrameScreenshotsEnabled(value: Boolean) {
        prefs.edit { putBoolean(KEY_AUTO_FRAME_SCREENSHOTS_ENABLED, value) }
    }

    /**
     * The processed screenshot ids are kept as JSON text. Parsing and merging are up to the
     * caller.
     */
    fun getProcessedScreenshotIds(): String = prefs.getString(KEY_PROCESSED_SCREENSHOT_IDS, "[]").orEmpty()
    fun setProcessedScreenshotIds(value: String) {
        prefs.edit { putString(KEY_PROCESSED_SCREENSHOT_IDS, value) }
    }

    /**
     * Reads 0 until the first screenshot timestamp is saved.
     */
    fun getLastWatchedScreenshotDateAdded(): Long =
        prefs.getLong(KEY_LAST_WATCHED_SCREENSHOT_DATE_ADDED, 0L)

    fun setLastWatchedScreenshotDateAdded(value: Long) {
        prefs.edit { putLong(KEY_LAST_WATCHED_SCREENSHOT_DATE_ADDED, value) }
    }

    /**
     * Stored weather strings are nullable. Passing null to putString removes the key, so the
     * matching getter then returns null again.
     */
    fun getLastWeatherStatusSummary(): String? {
        return prefs.getString(KEY_LAST_WEATHER_STATUS_SUMMARY, null)
    }

    fun setLastWeatherStatusSummary(value: String?) {
        prefs.edit { putString(KEY_LAST_WEATHER_STATUS_SUMMARY, value) }
    }

    fun getLastWeatherLocationName(): String? {
        return prefs.getString(KEY_LAST_WEATHER_LOCATION_NAME, null)
    }

    fun setLastWeatherLocationName(value: String?) {
        prefs.edit { putString(KEY_LAST_WEATHER_LOCATION_NAME, value) }
    }

    fun getLastWeatherDescription(): String? {
        return prefs.getString(KEY_LAST_WEATHER_DESCRIPTION, null)
    }

    fun setLastWeatherDescription(value: String?) {
        prefs.edit { putString(KEY_LAST_WEATHER_DESCRIPTION, value) }
    }

    fun getLastWeatherMain(): String? {
        return prefs.getString(KEY_LAST_WEATHER_MAIN, null)
    }

    fun setLastWeatherMain(value: String?) {
        prefs.edit { putString(KEY_LAST_WEATHER_MAIN, value) }
    }

    /**
     * The contains check separates "no reading" (null) from a real 0 °C. The setter removes the
     * key for null.
     */
    fun getLastWeatherTemperatureC(): Float? {
        return if (prefs.contains(KEY_LAST_WEATHER_TEMPERATURE_C)) {
            prefs.getFloat(KEY_LAST_WEATHER_TEMPERATURE_C, 0f)
        } else {
            null
        }
    }

    fun setLastWeatherTemperatureC(value: Float?) {
        prefs.edit {
            if (value == null) {
                remove(KEY_LAST_WEATHER_TEMPERATURE_C)
            } else {
                putFloat(KEY_LAST_WEATHER_TEMPERATURE_C, value)
            }
        }
    }

    /**
     * The feels-like value follows the same null-means-absent rule as the temperature.
     */
    fun getLastWeatherFeelsLikeC(): Float? {
        return if (prefs.contains(KEY_LAST_WEATHER_FEELS_LIKE_C)) {
            prefs.getFloat(KEY_LAST_WEATHER_FEELS_LIKE_C, 0f)
        } else {
            null
        }
    }

    fun setLastWeatherFeelsLikeC(value: Float?) {
        prefs.edit {
            if (value == null) {
                remove(KEY_LAST_WEATHER_FEELS_LIKE_C)
            } else {
                putFloat(KEY_LAST_WEATHER_FEELS_LIKE_C, value)
            }
        }
    }

    /**
     * The offset can be 0 or negative, so absence has to be told apart with contains and not by
     * value.
     */
    fun getLastWeatherTimezoneOffsetSeconds(): Int? {
        return if (prefs.contains(KEY_LAST_WEATHER_TIMEZONE_OFFSET_SECONDS)) {
            prefs.getInt(KEY_LAST_WEATHER_TIMEZONE_OFFSET_SECONDS, 0)
        } else {
            null
        }
    }

    fun setLastWeatherTimezoneOffsetSeconds(value: Int?) {
        prefs.edit {
            if (value == null) {
                remove(KEY_LAST_WEATHER_TIMEZONE_OFFSET_SECONDS)
            } else {
                putInt(KEY_LAST_WEATHER_TIMEZONE_OFFSET_SECONDS, value)
            }
        }
    }

    /**
     * A blank value or a parse failure gives an empty queue. A corrupt queue is read as empty and
     * is overwritten by the next setUsageLogQueue.
     */
    fun getUsageLogQueue(): List<UsageLogEntry> {
        val rawJson = prefs.getString(KEY_USAGE_LOG_QUEUE, null)?.takeIf { it.isNotBlank() } ?: return emptyList()
        val type = object : TypeToken<List<UsageLogEntry>>() {}.type
        return runCatching<List<UsageLogEntry>> { gson.fromJson(rawJson, type) }
            .getOrNull()
            .orEmpty()
    }

    /**
     * The whole queue is written at once. An empty list is stored as "[]", which reads back as
     * empty.
     */
    fun setUsageLogQueue(value: List<UsageLogEntry>) {
        prefs.edit { putString(KEY_USAGE_LOG_QUEUE, gson.toJson(value)) }
    }

    /**
     * The id is created lazily on first read and persisted. Once stored it stays the same until
     * setInstallationId or a data clear.
     */
    fun getInstallationId(): String {
        val current = prefs.getString(KEY_INSTALLATION_ID, null)?.trim().orEmpty()
        if (current.isNotBlank()) return current
        val generated = UUID.randomUUID().toString()
        prefs.edit { putString(KEY_INSTALLATION_ID, generated) }
        return generated
    }

    /**
     * The value is trimmed. Storing a blank value makes the next getInstallationId generate and
     * save a new UUID.
     */
    fun setInstallationId(value: String) {
        prefs.edit { putString(KEY_INSTALLATION_ID, value.trim()) }
    }

    /**
     * Both collection timestamps use contains, so an epoch value of 0 is not mistaken for "never".
     */
    fun getLastUsageLogCollectionRequestAtEpochMillis(): Long? {
        return if (prefs.contains(KEY_LAST_USAGE_LOG_COLLECTION_REQUEST_AT)) {
            prefs.getLong(KEY_LAST_USAGE_LOG_COLLECTION_REQUEST_AT, 0L)
        } else {
            null
        }
    }

    fun setLastUsageLogCollectionRequestAtEpochMillis(value: Long?) {
        prefs.edit {
            if (value == null) {
                remove(KEY_LAST_USAGE_LOG_COLLECTION_REQUEST_AT)
            } else {
                putLong(KEY_LAST_USAGE_LOG_COLLECTION_REQUEST_AT, value)
            }
        }
    }

    fun getLastUsageLogCollectionSyncAtEpochMillis(): Long? {
        return if (prefs.contains(KEY_LAST_USAGE_LOG_COLLECTION_SYNC_AT)) {
            prefs.getLong(KEY_LAST_USAGE_LOG_COLLECTION_SYNC_AT, 0L)
        } else {
            null
        }
    }

    fun setLastUsageLogCollectionSyncAtEpochMillis(value: Long?) {
        prefs.edit {
            if (value == null) {
                remove(KEY_LAST_USAGE_LOG_COLLECTION_SYNC_AT)
            } else {
                putLong(KEY_LAST_USAGE_LOG_COLLECTION_SYNC_AT, value)
            }
        }
    }

    /**
     * The value is trimmed on read and on write, so comparisons against a version string ignore
     * stray whitespace.
     */
    fun getDismissedAnnouncementVersion(): String {
        return prefs.getString(KEY_DISMISSED_ANNOUNCEMENT_VERSION, "")?.trim().orEmpty()
    }

    fun setDismissedAnnouncementVersion(value: String) {
        prefs.edit { putString(KEY_DISMISSED_ANNOUNCEMENT_VERSION, value.trim()) }
    }

    /**
     * Listeners are attached to the plain store only. When the encrypted store is active, changes
     * to secure keys raise no callback. SharedPreferences holds listeners weakly, so the caller
     * must keep a strong reference.
     */
    fun registerChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    fun unregisterChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }

    /**
     * Same as setAuthSession(null): the session is removed from both stores.
     */
    fun clearAuthSession() {
        setAuthSession(null)
    }

    // Reads from the secure store, moving a value still kept in the plain preferences over to it.
    private fun readSecureString(key: String): String {
        // A non-blank secure value returns at once, without touching the plain file.
        val secureValue = securePrefs.getString(key, null)?.trim().orEmpty()
        if (secureValue.isNotBlank()) return secureValue
        // An absent plain value reads as "", so a key missing from both stores returns "".
        val legacyValue = prefs.getString(key, "")?.trim().orEmpty()
        // The identity check keeps the fallback case from writing a key and then removing that
        // same key, which would erase it.
        if (legacyValue.isNotBlank() && securePrefs !== prefs) {
            securePrefs.edit { putString(key, legacyValue) }
            prefs.edit { remove(key) }
        }
        return legacyValue
    }

    /**
     * A blank value is still written, as "". The next read then finds nothing in either store and
     * returns "".
     */
    private fun writeSecureString(key: String, value: String) {
        securePrefs.edit { putString(key, value.trim()) }
        // The plain copy is removed only when the stores are separate. When they are the same
        // object, this removal would delete the value just written.
        if (securePrefs !== prefs) {
            prefs.edit { remove(key) }
        }
    }

    /**
     * Builds items from the stored legacy pages. CUSTOM_PANEL becomes a custom-panel item carrying
     * the stored shortcut packages and widget id, and every other page becomes a builtin item.
     * With no pages, the default items are used. The result is normalized and written, so later
     * reads take the stored path.
     */
    private fun migrateNotificationPopupSystemControlItems(): List<NotificationSystemControlItem> {
        val legacyPages = getNotificationPopupSystemControlPages()
        val migrated = if (legacyPages.isNotEmpty()) {
            legacyPages.mapNotNull { page ->
                if (page == NotificationSystemControlPage.CUSTOM_PANEL) {
                    NotificationSystemControlItem.customPanel(
                        shortcutPackages = getNotificationPopupCustomPanelShortcutPackages(),
                        widgetId = getNotificationPopupCustomPanelWidgetId()
                    )
                } else {
                    NotificationSystemControlItem.builtin(page)
                }
            }
        } else {
            NotificationSystemControlItem.defaultItems()
        }
        val normalized = NotificationSystemControlItem.normalize(migrated)
        // This writes even when the normalized list is empty. In that case the next read finds
        // stored JSON that normalizes to nothing and runs migration again.
        setNotificationPopupSystemControlItems(normalized)
        return normalized
    }
}
