/*
 * Gives SharedPreferencesManager read-write properties, plus a single read-only one, for toolbox
 * settings: serialized JSON histories, colour ints, feature toggles, last-used names and URIs,
 * weather values and control-panel model lists. Nothing is kept here. Every read calls the
 * manager's getter again and every assignment calls its setter at once, so keys, defaults and
 * conversion belong to those methods. Properties and direct method calls can be mixed on one
 * manager.
 */
package com.obvimex.box.core.common

import com.obvimex.box.feature.notificationpopup.data.model.NotificationSystemControlItem
import com.obvimex.box.feature.notificationpopup.data.model.RegisteredThirdPartyControlPanel
import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlPanelAccess

/**
 * 属性写法：callers read and write these settings as properties (prefs.isOverlayEnabled = …).
 * Each one only forwards to the matching get/is/set function of SharedPreferencesManager.
 */

var SharedPreferencesManager.adBlockActivitiesJson: String
    get() = getAdBlockActivitiesJson()
    set(value) = setAdBlockActivitiesJson(value)

/**
 * The JSON properties pass text through as is. Nothing here parses or checks it, so an assignment
 * stores whatever string is given.
 */
var SharedPreferencesManager.adBlockBlockedHostsJson: String
    get() = getAdBlockBlockedHostsJson()
    set(value) = setAdBlockBlockedHostsJson(value)

var SharedPreferencesManager.audioTunerBandGainsJson: String
    get() = getAudioTunerBandGainsJson()
    set(value) = setAudioTunerBandGainsJson(value)

var SharedPreferencesManager.autoFrameScreenshotsEnabled: Boolean
    get() = getAutoFrameScreenshotsEnabled()
    set(value) = setAutoFrameScreenshotsEnabled(value)

var SharedPreferencesManager.batterySampleHistoryJson: String
    get() = getBatterySampleHistoryJson()
    set(value) = setBatterySampleHistoryJson(value)

/**
 * Colours are plain Int values. The registrar's colour-picker panel reads all four picker colours
 * back together.
 */
var SharedPreferencesManager.colorPickerAccentColor: Int
    get() = getColorPickerAccentColor()
    set(value) = setColorPickerAccentColor(value)

var SharedPreferencesManager.colorPickerAverageColor: Int
    get() = getColorPickerAverageColor()
    set(value) = setColorPickerAverageColor(value)

var SharedPreferencesManager.colorPickerBeautifiedColor: Int
    get() = getColorPickerBeautifiedColor()
    set(value) = setColorPickerBeautifiedColor(value)

var SharedPreferencesManager.colorPickerEnvironmentColor: Int
    get() = getColorPickerEnvironmentColor()
    set(value) = setColorPickerEnvironmentColor(value)

/**
 * Nullable: null goes to setCurrentWeatherType unchanged, and that method decides what storing
 * null means.
 */
var SharedPreferencesManager.currentWeatherType: String?
    get() = getCurrentWeatherType()
    set(value) = setCurrentWeatherType(value)

var SharedPreferencesManager.hapticTesterDuration: Int
    get() = getHapticTesterDuration()
    set(value) = setHapticTesterDuration(value)

var SharedPreferencesManager.hapticTesterPower: Int
    get() = getHapticTesterPower()
    set(value) = setHapticTesterPower(value)

var SharedPreferencesManager.hapticTesterWaveform: String
    get() = getHapticTesterWaveform()
    set(value) = setHapticTesterWaveform(value)

/**
 * Read-only: no setter is declared, so the flag cannot be assigned through this property.
 */
val SharedPreferencesManager.hasAuthSession: Boolean
    get() = getHasAuthSession()

var SharedPreferencesManager.iconBeautyAppOverridesJson: String
    get() = getIconBeautyAppOverridesJson()
    set(value) = setIconBeautyAppOverridesJson(value)

var SharedPreferencesManager.iconBeautyBackgroundColor: Int
    get() = getIconBeautyBackgroundColor()
    set(value) = setIconBeautyBackgroundColor(value)

var SharedPreferencesManager.iconBeautyEnabled: Boolean
    get() = getIconBeautyEnabled()
    set(value) = setIconBeautyEnabled(value)

var SharedPreferencesManager.iconBeautyMask: String
    get() = getIconBeautyMask()
    set(value) = setIconBeautyMask(value)

var SharedPreferencesManager.iconBeautyPackPackage: String
    get() = getIconBeautyPackPackage()
    set(value) = setIconBeautyPackPackage(value)

/**
 * The property and the manager's function share a name. The call with parentheses resolves to the
 * function, so the getter does not call itself.
 */
var SharedPreferencesManager.isAudioTunerEnabled: Boolean
    get() = isAudioTunerEnabled()
    set(value) = setAudioTunerEnabled(value)

/**
 * In the registrar this flag gates both battery panels.
 */
var SharedPreferencesManager.isBatteryPanelVisible: Boolean
    get() = isBatteryPanelVisible()
    set(value) = setBatteryPanelVisible(value)

var SharedPreferencesManager.isBluetoothPopupEnabled: Boolean
    get() = isBluetoothPopupEnabled()
    set(value) = setBluetoothPopupEnabled(value)

var SharedPreferencesManager.isCompassPanelVisible: Boolean
    get() = isCompassPanelVisible()
    set(value) = setCompassPanelVisible(value)

var SharedPreferencesManager.isNotificationPopupEnabled: Boolean
    get() = isNotificationPopupEnabled()
    set(value) = setNotificationPopupEnabled(value)

/**
 * The registrar's NFC popup panel shows this value as its toggle state.
 */
var SharedPreferencesManager.isOverlayEnabled: Boolean
    get() = isOverlayEnabled()
    set(value) = setOverlayEnabled(value)

var SharedPreferencesManager.isStatusBoardPanelVisible: Boolean
    get() = isStatusBoardPanelVisible()
    set(value) = setStatusBoardPanelVisible(value)

/**
 * The registrar's NFC wallpaper panel shows this as On or Off.
 */
var SharedPreferencesManager.isWallpaperChangeEnabled: Boolean
    get() = isWallpaperChangeEnabled()
    set(value) = setWallpaperChangeEnabled(value)

var SharedPreferencesManager.lastCanvasStyle: String
    get() = getLastCanvasStyle()
    set(value) = setLastCanvasStyle(value)

var SharedPreferencesManager.lastExportedImageUri: String
    get() = getLastExportedImageUri()
    set(value) = setLastExportedImageUri(value)

var SharedPreferencesManager.lastFrameName: String
    get() = getLastFrameName()
    set(value) = setLastFrameName(value)

var SharedPreferencesManager.lastSourceImageUri: String
    get() = getLastSourceImageUri()
    set(value) = setLastSourceImageUri(value)

/**
 * The Long passes through as is; no time unit is converted here.
 */
var SharedPreferencesManager.lastWatchedScreenshotDateAdded: Long
    get() = getLastWatchedScreenshotDateAdded()
    set(value) = setLastWatchedScreenshotDateAdded(value)

var SharedPreferencesManager.lastWeatherDescription: String?
    get() = getLastWeatherDescription()
    set(value) = setLastWeatherDescription(value)

/**
 * Float? lets a missing temperature read as null. The weather panel adds a one-decimal temperature
 * only when one is present.
 */
var SharedPreferencesManager.lastWeatherFeelsLikeC: Float?
    get() = getLastWeatherFeelsLikeC()
    set(value) = setLastWeatherFeelsLikeC(value)

var SharedPreferencesManager.lastWeatherLocationName: String?
    get() = getLastWeatherLocationName()
    set(value) = setLastWeatherLocationName(value)

var SharedPreferencesManager.lastWeatherMain: String?
    get() = getLastWeatherMain()
    set(value) = setLastWeatherMain(value)

var SharedPreferencesManager.lastWeatherTemperatureC: Float?
    get() = getLastWeatherTemperatureC()
    set(value) = setLastWeatherTemperatureC(value)

/**
 * The list properties hand model objects in and out, and the manager does the conversion to stored
 * form. Changing an object taken from the returned list stores nothing, because only assigning a
 * list calls the setter.
 */
var SharedPreferencesManager.notificationPopupSystemControlItems: List<NotificationSystemControlItem>
    get() = getNotificationPopupSystemControlItems()
    set(value) = setNotificationPopupSystemControlItems(value)

var SharedPreferencesManager.notificationPopupThirdPartyPanelAccess: List<ThirdPartyControlPanelAccess>
    get() = getNotificationPopupThirdPartyPanelAccess()
    set(value) = setNotificationPopupThirdPartyPanelAccess(value)

var SharedPreferencesManager.notificationPopupThirdPartyPanelSnapshots: List<RegisteredThirdPartyControlPanel>
    get() = getNotificationPopupThirdPartyPanelSnapshots()
    set(value) = setNotificationPopupThirdPartyPanelSnapshots(value)

/**
 * Stored as given; this property does no trimming or checking.
 */
var SharedPreferencesManager.openWeatherApiKey: String
    get() = getOpenWeatherApiKey()
    set(value) = setOpenWeatherApiKey(value)

var SharedPreferencesManager.processedScreenshotIds: String
    get() = getProcessedScreenshotIds()
    set(value) = setProcessedScreenshotIds(value)

var SharedPreferencesManager.remoteAcProfileId: String
    get() = getRemoteAcProfileId()
    set(value) = setRemoteAcProfileId(value)

var SharedPreferencesManager.remoteTvProfileId: String
    get() = getRemoteTvProfileId()
    set(value) = setRemoteTvProfileId(value)

var SharedPreferencesManager.screenshotCanvasCustomColor: String
    get() = getScreenshotCanvasCustomColor()
    set(value) = setScreenshotCanvasCustomColor(value)

var SharedPreferencesManager.screenshotCaptionSubtitle: String
    get() = getScreenshotCaptionSubtitle()
    set(value) = setScreenshotCaptionSubtitle(value)

/**
 * This is only part of the chart panel's visibility: the registrar shows icybox_battery_chart when
 * both this and isBatteryPanelVisible are true.
 */
var SharedPreferencesManager.showBatteryChartPanel: Boolean
    get() = getShowBatteryChartPanel()
    set(value) = setShowBatteryChartPanel(value)

/**
 * Like the other JSON properties, a plain String. Each read calls the getter again.
 */
var SharedPreferencesManager.speedTestHistoryJson: String
    get() = getSpeedTestHistoryJson()
    set(value) = setSpeedTestHistoryJson(value)
