/*
 * Builds the data for a recent-apps page. It checks usage-stats access, reads foreground usage
 * events (or daily usage stats when none are found), and turns them into a newest-first list of
 * launchable apps with labels, icons and a memory label, wrapped in a snapshot. resolveSnapshot is
 * the entry point and reads usage data only after the access check passes. The mutable fields hold
 * page state for callers. buildRenderSignature reduces a snapshot to a string made of the access
 * flag and the package order.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Debug
import kotlinx.coroutines.Job
import java.text.DecimalFormat

internal class RecentTasksPageController(
    private val host: NotificationPopupListenerService
) {
    var binding: RecentTasksPageBinding? = null
    var snapshot: RecentTasksPageSnapshot = RecentTasksPageSnapshot(false, emptyList())
    var refreshJob: Job? = null
    var lastRenderSignature: String = ""

    /**
     * Returns true when the usage-stats op is allowed outright. Otherwise it counts access as
     * granted if readable usage data comes back, and any thrown exception yields false.
     */
    fun hasUsageStatsAccess(): Boolean {
        return runCatching {
            val appOpsManager = host.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager
            val opMode = appOpsManager?.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                host.applicationInfo.uid,
                host.packageName
            )
            if (opMode == AppOpsManager.MODE_ALLOWED) {
                return@runCatching true
            }

            // The op mode may be "default"; probe for actual readable usage data instead.
            val usageStatsManager =
                host.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
                    ?: return@runCatching false
            val now = System.currentTimeMillis()
            // A short 15-second window keeps the probe cheap, and one event with a non-blank
            // package is enough.
            val begin = now - 15_000L
            val events = usageStatsManager.queryEvents(begin, now)
            val event = UsageEvents.Event()
            while (events.hasNextEvent()) {
                events.getNextEvent(event)
                if (!event.packageName.isNullOrBlank()) {
                    return@runCatching true
                }
            }
            // An empty event window may only mean there was no recent activity, so daily stats
            // serve as a second probe.
            val stats = usageStatsManager.queryUsageStats(
                UsageStatsManager.INTERVAL_DAILY,
                begin,
                now
            ).orEmpty()
            stats.isNotEmpty()
        }.getOrDefault(false)
    }

    /**
     * The lambdas supply a label and an icon per package, so name and icon lookup stays with the
     * caller.
     */
    fun resolveSnapshot(
        foregroundPackageName: String?,
        resolveAppName: (String) -> String,
        resolveAppIcon: (String) -> Drawable?
    ): RecentTasksPageSnapshot {
        val hasUsageAccess = hasUsageStatsAccess()
        return RecentTasksPageSnapshot(
            hasUsageAccess = hasUsageAccess,
            tasks = if (!hasUsageAccess) {
                emptyList()
            } else {
                resolveRecentTaskApps(foregroundPackageName, resolveAppName, resolveAppIcon)
            }
        )
    }

    private fun resolveRecentTaskApps(
        foregroundPackageName: String?,
        resolveAppName: (String) -> String,
        resolveAppIcon: (String) -> Drawable?
    ): List<RecentTaskApp> {
        val usageStatsManager =
            host.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
                ?: return emptyList()
        val activityManager = host.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val now = System.currentTimeMillis()
        // Looks back 12 hours.
        val begin = now - RECENTS_LOOKBACK_MS
        val events = runCatching { usageStatsManager.queryEvents(begin, now) }.getOrNull()
            ?: return emptyList()

        // Keyed by package. A later matching event overwrites an earlier timestamp, so each
        // package keeps the last one read.
        val timestampByPackage = linkedMapOf<String, Long>()
        val event = UsageEvents.Event()
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            val packageName = event.packageName ?: continue
            if (!isForegroundUsageEvent(event.eventType)) continue
            timestampByPackage[packageName] = event.timeStamp
        }

        // This fallback runs only when no foreground events were found. It takes lastTimeUsed for
        // each package whose value is positive.
        if (timestampByPackage.isEmpty()) {
            val stats = usageStatsManager.queryUsageStats(
                UsageStatsManager.INTERVAL_DAILY,
                begin,
                now
            ).orEmpty()
            stats.sortedByDescending { it.lastTimeUsed }.forEach { stat ->
                val packageName = stat.packageName ?: return@forEach
                if (stat.lastTimeUsed > 0L) {
                    timestampByPackage[packageName] = stat.lastTimeUsed
                }
            }
        }

        // Sorts newest first and drops this app, the given foreground package and packages without
        // a launch intent. It then caps the list at MAX_RECENT_TASK_CARDS. Filtering runs before
        // take, so dropped entries don't use up slots.
        return timestampByPackage.entries
            .sortedByDescending { it.value }
            .mapNotNull { (packageName, lastTimeUsed) ->
                if (packageName == host.packageName) return@mapNotNull null
                if (packageName == foregroundPackageName) return@mapNotNull null
                if (host.packageManager.getLaunchIntentForPackage(packageName) == null) {
                    return@mapNotNull null
                }
                RecentTaskApp(
                    packageName = packageName,
                    label = resolveAppName(packageName),
                    lastUsedAt = lastTimeUsed,
                    icon = resolveAppIcon(packageName),
                    memoryUsageLabel = resolveRecentTaskMemoryUsageLabel(packageName, activityManager)
                )
            }
            .distinctBy { it.packageName }
            .take(MAX_RECENT_TASK_CARDS)
    }

    /**
     * Uses the first running process whose package list contains the package and formats its total
     * PSS. A missing manager, no matching process, or a PSS that is zero or fails to load all give
     * the dashed label.
     */
    private fun resolveRecentTaskMemoryUsageLabel(
        packageName: String,
        activityManager: ActivityManager?
    ): String {
        if (activityManager == null) return "后台内存 --"
        val runningProcess = activityManager
            .runningAppProcesses
            .orEmpty()
            .firstOrNull { process ->
                process.pkgList?.any { it == packageName } == true
            }
            ?: return "后台内存 --"

        val pss = runCatching {
            activityManager.getProcessMemoryInfo(intArrayOf(runningProcess.pid))
                .firstOrNull()
                ?.totalPss
                ?: 0
        }.getOrDefault(0)

        if (pss <= 0) return "后台内存 --"
        // totalPss is in kilobytes, so 1536 becomes 1.5f, which the one-decimal pattern formats as
        // 1.5.
        val memoryMb = pss / 1024f
        return "后台内存 ${DecimalFormat("0.#").format(memoryMb)}MB"
    }

    /**
     * For example, access true with packages a and b gives "true||a|b". Labels, icons and times
     * are left out, so only a change in access or in package order alters the signature.
     */
    fun buildRenderSignature(snapshot: RecentTasksPageSnapshot): String {
        return buildString {
            append(snapshot.hasUsageAccess)
            append("||")
            append(snapshot.tasks.joinToString(separator = "|") { it.packageName })
        }
    }

    /**
     * Only resume and move-to-foreground events count as a use of an app.
     */
    private fun isForegroundUsageEvent(eventType: Int): Boolean {
        return eventType == UsageEvents.Event.ACTIVITY_RESUMED ||
            eventType == UsageEvents.Event.MOVE_TO_FOREGROUND
    }
}
