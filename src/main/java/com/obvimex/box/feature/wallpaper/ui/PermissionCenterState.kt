/*
 * Holds one snapshot of permission and setting flags for a permission screen and folds them into
 * group verdicts. Three getters each AND a fixed group of flags, and allRequiredGranted ANDs those
 * three, so one false flag in any group makes it false. Nothing is cached: each read recomputes
 * from the constructor values. Because the class is immutable, a change must be shown by building
 * a new state, for example with copy.
 */
package com.obvimex.box.feature.wallpaper.ui

/**
 * All thirty-one fields are plain Booleans with no defaults, so callers must supply every value.
 */
internal data class PermissionCenterState(
    val hasInternetPermission: Boolean,
    val hasNetworkStatePermission: Boolean,
    val hasNfcPermission: Boolean,
    val hasSetWallpaperPermission: Boolean,
    val hasLocationPermission: Boolean,
    val hasOverlayPermission: Boolean,
    val hasBluetoothScanPermission: Boolean,
    val hasBluetoothConnectPermission: Boolean,
    val hasNotificationPermission: Boolean,
    val hasCameraPermission: Boolean,
    val hasRecordAudioPermission: Boolean,
    val hasImageReadPermission: Boolean,
    val hasVideoReadPermission: Boolean,
    val hasNotificationListenerPermission: Boolean,
    val hasUsageStatsAccess: Boolean,
    val hasVpnPermission: Boolean,
    val hasModifyAudioSettingsPermission: Boolean,
    val hasTransmitIrPermission: Boolean,
    val hasVibratePermission: Boolean,
    val hasForegroundServicePermission: Boolean,
    val hasConnectedDeviceForegroundServicePermission: Boolean,
    val hasDataSyncForegroundServicePermission: Boolean,
    val hasLocationForegroundServicePermission: Boolean,
    val hasMicrophoneForegroundServicePermission: Boolean,
    val hasBootCompletedPermission: Boolean,
    val hasAppListPermission: Boolean,
    val hasScheduleExactAlarmPermission: Boolean,
    val isIgnoringBatteryOptimizations: Boolean,
    val isBootAutoStartEnabled: Boolean,
    val hasRequestedAutoStartPermission: Boolean,
    val isHideRecentsTaskCardEnabled: Boolean
) {
    val runtimeGranted: Boolean
        get() {
            // These are eight flags, and && short-circuits, so evaluation stops at the first false
            // one.
            return hasLocationPermission &&
                hasBluetoothScanPermission &&
                hasBluetoothConnectPermission &&
                hasNotificationPermission &&
                hasCameraPermission &&
                hasRecordAudioPermission &&
                hasImageReadPermission &&
                hasVideoReadPermission
        }

    val specialGranted: Boolean
        get() {
            // This group mixes permissions with settings such as battery-optimization exemption
            // and boot auto-start, and each of its eight flags must be true.
            return hasOverlayPermission &&
                hasNotificationListenerPermission &&
                hasUsageStatsAccess &&
                hasVpnPermission &&
                hasScheduleExactAlarmPermission &&
                isIgnoringBatteryOptimizations &&
                isBootAutoStartEnabled &&
                hasRequestedAutoStartPermission
        }

    val manifestGranted: Boolean
        get() {
            // All fourteen flags must be true.
            return hasInternetPermission &&
                hasNetworkStatePermission &&
                hasNfcPermission &&
                hasSetWallpaperPermission &&
                hasModifyAudioSettingsPermission &&
                hasTransmitIrPermission &&
                hasVibratePermission &&
                hasForegroundServicePermission &&
                hasConnectedDeviceForegroundServicePermission &&
                hasDataSyncForegroundServicePermission &&
                hasLocationForegroundServicePermission &&
                hasMicrophoneForegroundServicePermission &&
                hasBootCompletedPermission &&
                hasAppListPermission
        }

    /**
     * isHideRecentsTaskCardEnabled is in no group, so it never affects this. For example, if
     * runtime and manifest are granted but overlay is false, the result is false.
     */
    val allRequiredGranted: Boolean
        get() = runtimeGranted && specialGranted && manifestGranted
}
