/*
 * Builds a full snapshot of the permission center in one pass and stores it in a Compose state
 * holder, so whatever reads that state recomposes with the new values. readPermissionCenterState
 * reads runtime permissions through PermissionUtils and special accesses through system services:
 * app ops, power, alarm, VPN and notification listeners. It also reads three of the app's own
 * flags from SharedPreferencesManager. refreshPermissionState only assigns that result. A missing
 * system service, or a VPN check that throws, gives false instead of an exception.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.Manifest
import android.app.AlarmManager
import android.app.AppOpsManager
import android.content.Context
import android.net.VpnService
import android.os.Build
import android.os.PowerManager
import android.os.Process
import androidx.compose.runtime.MutableState
import androidx.core.app.NotificationManagerCompat

import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.permission.PermissionUtils

/** 重新读取权限中心的全部状态。 */
internal fun refreshPermissionState(
    context: Context,
    permissionState: MutableState<PermissionCenterState>,
) {
    // The whole value is replaced in one assignment, so observers never see a mix of old and new
    // fields.
    permissionState.value = readPermissionCenterState(context)
}

/**
 * Nothing is cached, so every call picks up changes made since the last one, for example in system
 * settings.
 */
internal fun readPermissionCenterState(context: Context): PermissionCenterState {
    // Only the last three fields come from here; they are app settings, not system grants.
    val prefs = SharedPreferencesManager(context)
    // Checks one manifest permission name.
    fun granted(permission: String) = PermissionUtils.checkPermissionGranted(context, permission)
    // Permissions that only exist from a later API level count as granted below it.
    fun grantedFrom(sdk: Int, permission: String) = Build.VERSION.SDK_INT < sdk || granted(permission)
    // Example: on API 32, grantedFrom(tiramisu, POST_NOTIFICATIONS) is true without asking,
    // because 32 < 33; on API 34 it asks PermissionUtils.
    val tiramisu = Build.VERSION_CODES.TIRAMISU
    val upsideDownCake = Build.VERSION_CODES.UPSIDE_DOWN_CAKE
    // Any of these three may be null. The fields built from them use safe calls and compare with
    // MODE_ALLOWED or true, so null yields false.
    val appOps = context.getSystemService(AppOpsManager::class.java)
    val powerManager = context.getSystemService(PowerManager::class.java)
    val alarmManager = context.getSystemService(AlarmManager::class.java)
    return PermissionCenterState(
        hasInternetPermission = granted(Manifest.permission.INTERNET),
        hasNetworkStatePermission = granted(Manifest.permission.ACCESS_NETWORK_STATE),
        hasNfcPermission = granted(Manifest.permission.NFC),
        hasSetWallpaperPermission = granted(Manifest.permission.SET_WALLPAPER),
        hasLocationPermission = PermissionUtils.hasLocationPermission(context),
        hasOverlayPermission = PermissionUtils.canDrawOverlays(context),
        hasBluetoothScanPermission = granted(Manifest.permission.BLUETOOTH_SCAN),
        hasBluetoothConnectPermission = PermissionUtils.hasBluetoothConnectPermission(context),
        hasNotificationPermission = grantedFrom(tiramisu, Manifest.permission.POST_NOTIFICATIONS),
        hasCameraPermission = granted(Manifest.permission.CAMERA),
        hasRecordAudioPermission = granted(Manifest.permission.RECORD_AUDIO),
        hasImageReadPermission = if (Build.VERSION.SDK_INT >= tiramisu) {
            // From API 33, images and videos each have their own permission.
            granted(Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            // Below API 33, one storage permission covers both media types, so this field and the
            // video field always agree there.
            granted(Manifest.permission.READ_EXTERNAL_STORAGE)
        },
        hasVideoReadPermission = if (Build.VERSION.SDK_INT >= tiramisu) {
            // Same split as for images.
            granted(Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            granted(Manifest.permission.READ_EXTERNAL_STORAGE)
        },
        hasNotificationListenerPermission =
            NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName),
        hasUsageStatsAccess = appOps?.unsafeCheckOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(),
            context.packageName,
        ) == AppOpsManager.MODE_ALLOWED,
        // prepare() returns null once the user has accepted this app as VPN.
        hasVpnPermission = runCatching { VpnService.prepare(context) == null }.getOrDefault(false),
        hasModifyAudioSettingsPermission = granted(Manifest.permission.MODIFY_AUDIO_SETTINGS),
        hasTransmitIrPermission = granted(Manifest.permission.TRANSMIT_IR),
        hasVibratePermission = granted(Manifest.permission.VIBRATE),
        hasForegroundServicePermission = granted(Manifest.permission.FOREGROUND_SERVICE),
        hasConnectedDeviceForegroundServicePermission =
            grantedFrom(upsideDownCake, Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE),
        hasDataSyncForegroundServicePermission =
            grantedFrom(upsideDownCake, Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC),
        hasLocationForegroundServicePermission =
            grantedFrom(upsideDownCake, Manifest.permission.FOREGROUND_SERVICE_LOCATION),
        hasMicrophoneForegroundServicePermission =
            grantedFrom(upsideDownCake, Manifest.permission.FOREGROUND_SERVICE_MICROPHONE),
        hasBootCompletedPermission = granted(Manifest.permission.RECEIVE_BOOT_COMPLETED),
        hasAppListPermission = granted(Manifest.permission.QUERY_ALL_PACKAGES),
        hasScheduleExactAlarmPermission = alarmManager?.canScheduleExactAlarms() == true,
        isIgnoringBatteryOptimizations = powerManager?.isIgnoringBatteryOptimizations(context.packageName) == true,
        isBootAutoStartEnabled = prefs.isBootAutoStartEnabled(),
        hasRequestedAutoStartPermission = prefs.getHasRequestedAutoStartPermission(),
        isHideRecentsTaskCardEnabled = prefs.isHideRecentsTaskCardEnabled(),
    )
}
