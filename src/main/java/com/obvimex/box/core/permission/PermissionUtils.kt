/*
 * Answers permission questions as plain booleans, with no requests or prompts. Runtime permissions
 * all go through one shared helper, while the overlay check asks the system settings directly.
 */
package com.obvimex.box.core.permission

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.core.content.ContextCompat

object PermissionUtils {
    fun checkPermissionGranted(context: Context, permission: String): Boolean {
        // Any result other than granted, including denied, yields false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Coarse alone is enough; callers that need a satellite fix check fine location themselves.
     */
    fun hasLocationPermission(context: Context): Boolean {
        // Fine is checked first, and coarse is only queried when fine is missing.
        return checkPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
            checkPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    // 读取已配对设备和连接状态所需（Android 12 起为运行时权限）
    fun hasBluetoothConnectPermission(context: Context): Boolean {
        return checkPermissionGranted(context, Manifest.permission.BLUETOOTH_CONNECT)
    }

    // 悬浮窗权限
    fun canDrawOverlays(context: Context): Boolean {
        // Overlay access is granted from a system settings screen rather than as a runtime
        // permission, so it skips the shared helper.
        return Settings.canDrawOverlays(context)
    }
}
