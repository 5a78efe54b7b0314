/*
 * Guesses the foreground app as the package with the newest usage timestamp in the last minute,
 * and returns null when usage-stats access is denied or no package qualifies. The access check
 * runs first, then the usage query, then a label lookup that falls back to the package name.
 */
package com.obvimex.box.feature.adblock

import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Context
import com.obvimex.box.core.common.getApplicationInfoCompat

object IcyForegroundAppResolver {
    fun resolve(context: Context): IcyForegroundApp? {
        if (!hasUsageStatsAccess(context)) return null
        val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager ?: return null
        val end = System.currentTimeMillis()
        // Looks back one minute; the filter below drops any daily bucket whose last use is older
        // than this.
        val begin = end - 60_000L
        val stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, begin, end)
        val packageName = stats
            ?.filter { it.lastTimeUsed >= begin }
            ?.maxByOrNull { it.lastTimeUsed }
            ?.packageName
            ?: return null

        return IcyForegroundApp(
            packageName,
            resolveLabel(context, packageName)
        )
    }

    private fun resolveLabel(context: Context, packageName: String): String {
        // Any failure during lookup makes the package name itself serve as the label.
        return runCatching {
            val applicationInfo = context.packageManager.getApplicationInfoCompat(packageName)
            context.packageManager.getApplicationLabel(applicationInfo).toString()
        }.getOrDefault(packageName)
    }

    private fun hasUsageStatsAccess(context: Context): Boolean {
        val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager ?: return false
        val mode = appOpsManager.unsafeCheckOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            context.applicationInfo.uid,
            context.packageName
        )
        // Only MODE_ALLOWED counts; every other mode is treated as no access.
        return mode == AppOpsManager.MODE_ALLOWED
    }
}
