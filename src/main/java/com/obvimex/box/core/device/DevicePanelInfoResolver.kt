/*
 * Builds the device summary shown in a notification device panel: name, model, system version,
 * Android version, processor and memory. resolveDetected fills each field through its own ordered
 * fallback chain over settings, Build constants and reflected system properties, ending in a fixed
 * default. resolve then lays a normalized config over that result one field at a time. Memory
 * joins RAM and storage sizes, each snapped to a common capacity by resolveNearestCapacity.
 * Nothing is cached, so every call reads the device again.
 */
package com.obvimex.box.core.device

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import com.obvimex.box.feature.notificationpopup.data.model.NotificationDevicePanelConfig
import kotlin.math.abs
import kotlin.math.roundToLong

object DevicePanelInfoResolver {

    fun resolveDetected(context: Context): DetectedDevicePanelInfo {
        return DetectedDevicePanelInfo(
            deviceName = resolveDeviceName(context),
            model = resolveModel(),
            systemVersion = resolveSystemVersion(),
            androidVersion = resolveAndroidVersion(),
            processor = resolveProcessor(),
            memory = resolveMemorySummary(context),
        )
    }

    fun resolve(
        context: Context,
        config: NotificationDevicePanelConfig?,
    ): ResolvedDevicePanelInfo {
        // Detection runs even when every override is set; any null override falls back to the
        // detected value.
        val detected = resolveDetected(context)
        val cleanConfig = config?.normalized()
        return ResolvedDevicePanelInfo(
            imageUri = cleanConfig?.imageUri,
            deviceName = cleanConfig?.deviceNameOverride ?: detected.deviceName,
            model = cleanConfig?.modelOverride ?: detected.model,
            systemVersion = cleanConfig?.systemVersionOverride ?: detected.systemVersion,
            androidVersion = cleanConfig?.androidVersionOverride ?: detected.androidVersion,
            processor = cleanConfig?.processorOverride ?: detected.processor,
            memory = cleanConfig?.memoryOverride ?: detected.memory,
        )
    }

    private fun resolveDeviceName(context: Context): String {
        // Candidates are tried in order and the first non-blank value after trimming wins.
        // Settings reads are wrapped in runCatching so a throwing read just skips to the next
        // candidate.
        return listOf(
            runCatching { Settings.Global.getString(context.contentResolver, "device_name") }.getOrNull(),
            runCatching { Settings.Secure.getString(context.contentResolver, "bluetooth_name") }.getOrNull(),
            systemProperty("ro.product.marketname"),
            listOf(Build.MANUFACTURER, Build.MODEL)
                .mapNotNull { it?.trim()?.takeIf(String::isNotBlank) }
                .distinct()
                .joinToString(" ")
                .takeIf(String::isNotBlank),
            Build.MODEL,
            Build.DEVICE,
        ).firstNotNullOfOrNull { value ->
            value?.trim()?.takeIf(String::isNotBlank)
        } ?: "当前设备"
    }

    private fun resolveModel(): String {
        return listOf(
            systemProperty("ro.product.model"),
            systemProperty("ro.vendor.product.model"),
            Build.MODEL,
            Build.DEVICE,
        ).firstNotNullOfOrNull { value ->
            value?.trim()?.takeIf(String::isNotBlank)
        } ?: "--"
    }

    private fun resolveSystemVersion(): String {
        // Vendor properties are checked before the generic build id. A device exposing both the
        // HyperOS and MIUI properties reports HyperOS because it comes first.
        return listOfNotNull(
            systemProperty("ro.build.version.oneui")?.let { "One UI $it" },
            systemProperty("ro.build.version.oplusrom")?.let { "ColorOS $it" },
            systemProperty("ro.mi.os.version.name")?.let { "HyperOS $it" },
            systemProperty("ro.miui.ui.version.name")?.let { "MIUI $it" },
            systemProperty("ro.build.version.emui")?.replace("EmotionUI_", "EMUI "),
            systemProperty("ro.build.version.magic")?.let { "MagicOS $it" },
            systemProperty("ro.vivo.os.display.version"),
            systemProperty("ro.build.version.nubia.ui"),
            systemProperty("ro.build.display.id"),
            Build.DISPLAY.trim().takeIf(String::isNotBlank),
        ).firstOrNull { it.isNotBlank() } ?: "Android 系统"
    }

    private fun resolveAndroidVersion(): String {
        // If the release string is blank, the numeric SDK level is used instead.
        return Build.VERSION.RELEASE_OR_CODENAME.trim().takeIf(String::isNotBlank)
            ?: Build.VERSION.SDK_INT.toString()
    }

    private fun resolveProcessor(): String {
        return listOf(
            Build.SOC_MODEL,
            systemProperty("ro.soc.model"),
            systemProperty("ro.product.board"),
            systemProperty("ro.board.platform"),
            systemProperty("ro.hardware"),
            Build.HARDWARE,
        ).firstNotNullOfOrNull { value ->
            value?.trim()?.takeIf(String::isNotBlank)
        } ?: "--"
    }

    private fun resolveMemorySummary(context: Context): String {
        val ramGb = resolveRoundedRamGb(context)
        val storageGb = resolveRoundedStorageGb()
        // For example, 8 GB RAM and 256 GB storage give "8GB+256GB". If one part is missing, only
        // the other is shown.
        return when {
            ramGb != null && storageGb != null -> "${ramGb}GB+${storageGb}GB"
            ramGb != null -> "${ramGb}GB"
            storageGb != null -> "${storageGb}GB"
            else -> "--"
        }
    }

    private fun resolveRoundedRamGb(context: Context): Long? {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return null
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        // A non-positive total is treated as unknown rather than snapped to a capacity.
        if (memoryInfo.totalMem <= 0L) return null
        // RAM uses binary units. For example, totalMem of 7.3 GiB snaps to 8 because 0.7 is within
        // 20% of 8.
        val rawGb = memoryInfo.totalMem / (1024.0 * 1024.0 * 1024.0)
        return resolveNearestCapacity(
            rawGb = rawGb,
            commonCapacities = listOf(2L, 3L, 4L, 6L, 8L, 12L, 16L, 18L, 24L, 32L),
        )
    }

    private fun resolveRoundedStorageGb(): Long? {
        // A failing StatFs call yields null, so the memory summary may show RAM alone.
        val totalBytes = runCatching {
            StatFs(Environment.getDataDirectory().absolutePath).totalBytes
        }.getOrNull() ?: return null
        if (totalBytes <= 0L) return null
        // Storage uses decimal units. For example, 250.0 GB snaps to 256, but 40 GB stays 40
        // because the nearest capacity, 32, is 8 away and more than its 6.4 tolerance.
        val rawGb = totalBytes / (1000.0 * 1000.0 * 1000.0)
        return resolveNearestCapacity(
            rawGb = rawGb,
            commonCapacities = listOf(32L, 64L, 128L, 256L, 512L, 1024L, 2048L),
        )
    }

    // Snaps to the closest common capacity if within 20% of it, otherwise rounds (minimum 1).
    private fun resolveNearestCapacity(
        rawGb: Double,
        commonCapacities: List<Long>,
    ): Long {
        // On a tie, minByOrNull keeps the earlier, smaller capacity in the list.
        val nearest = commonCapacities.minByOrNull { abs(it - rawGb) }
        // The tolerance scales with the capacity. Below every capacity, rounding can reach 0, and
        // coerceAtLeast turns that into 1; for example, 0.4 gives 1.
        return nearest?.takeIf { abs(it - rawGb) <= it * 0.2 }
            ?: rawGb.roundToLong().coerceAtLeast(1L)
    }

    // Reads a hidden system property via reflection; blank or failed reads yield null.
    private fun systemProperty(name: String): String? {
        // Any reflection failure, a missing method or a non-String result gives null, so callers
        // fall through to their next candidate.
        return runCatching {
            @Suppress("PrivateApi")
            val method = Class.forName("android.os.SystemProperties")
                .getMethod("get", String::class.java)
            method.invoke(null, name) as? String
        }.getOrNull()?.trim()?.takeIf(String::isNotBlank)
    }
}
