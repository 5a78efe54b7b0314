package com.obvimex.box.core.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * API 33 deprecated the Int-flag overloads in favour of the *Flags.of forms. Both are called with
 * no flags, so the result does not depend on the branch taken.
 */
fun PackageManager.getApplicationInfoCompat(packageName: String): ApplicationInfo {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(0L))
    } else {
        @Suppress("DEPRECATION")
        getApplicationInfo(packageName, 0)
    }
}

fun PackageManager.getInstalledPackagesCompat(): List<PackageInfo> {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getInstalledPackages(PackageManager.PackageInfoFlags.of(0L))
    } else {
        @Suppress("DEPRECATION")
        getInstalledPackages(0)
    }
}

fun PackageManager.queryIntentActivitiesCompat(intent: Intent): List<ResolveInfo> {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0L))
    } else {
        @Suppress("DEPRECATION")
        queryIntentActivities(intent, 0)
    }
}

fun PackageManager.queryIntentServicesCompat(intent: Intent): List<ResolveInfo> {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        queryIntentServices(intent, PackageManager.ResolveInfoFlags.of(0L))
    } else {
        @Suppress("DEPRECATION")
        queryIntentServices(intent, 0)
    }
}

/**
 * 仅接收本应用发出的广播。Android 14 requires an exported flag for runtime receivers;
 * ContextCompat applies it on every API level.
 */
fun Context.registerReceiverNotExported(receiver: BroadcastReceiver, filter: IntentFilter): Intent? {
    return ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
}

/**
 * Same as the extension above, for callers such as a wallpaper Engine that are not a Context
 * themselves.
 */
@JvmName("registerReceiverNotExportedWith")
fun registerReceiverNotExported(context: Context, receiver: BroadcastReceiver, filter: IntentFilter): Intent? {
    return context.registerReceiverNotExported(receiver, filter)
}
