/*
 * Keeps an ad-block activity log and a blocked-host list as JSON strings in shared preferences,
 * converted with Gson. recordDnsQuery normalizes the host and puts a new activity at the front of
 * the stored list. It then removes duplicates, caps the list and writes it back. activities and
 * appRequestSummaries read that list. setHostBlocked edits the blocked-host list, and isBlocked
 * checks it against a host or any of its subdomains. Activity reads and writes share one lock, but
 * blocked-host updates do not take it.
 */
package com.obvimex.box.feature.adblock

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.common.adBlockActivitiesJson
import com.obvimex.box.core.common.adBlockBlockedHostsJson
import java.lang.reflect.Type
import java.util.Locale

object IcyAdBlockRepository {
    private const val MAX_ACTIVITIES = 10000

    private val gson = Gson()
    private val activityListType: Type = object : TypeToken<List<IcyNetworkActivity>>() {}.type
    private val ruleListType: Type = object : TypeToken<List<String>>() {}.type
    /**
     * Lets concurrent recordDnsQuery calls each read, merge and write the activity JSON in turn,
     * so neither overwrites the other's new entry.
     */
    private val activityLock = Any()

    fun activities(context: Context): List<IcyNetworkActivity> = synchronized(activityLock) {
        parseActivities(SharedPreferencesManager.getInstance(context).adBlockActivitiesJson)
    }

    fun blockedHosts(context: Context): List<String> {
        val raw = SharedPreferencesManager.getInstance(context).adBlockBlockedHostsJson
        return runCatching {
            gson.fromJson<List<String>>(
                raw,
                ruleListType,
            )
        }.getOrNull().orEmpty()
    }

    /**
     * Entries are grouped by package, then label, then "unknown" when both are blank. The label
     * and package come from the newest entry in each group, and groups are ordered newest first.
     */
    fun appRequestSummaries(context: Context, limit: Int = 4): List<IcyAdBlockAppRequestSummary> =
        activities(context)
            .groupBy { it.appPackage?.takeIf(String::isNotBlank) ?: it.appLabel?.takeIf(String::isNotBlank) ?: "unknown" }
            .map { (key, items) ->
                val latest = items.maxByOrNull { it.timestampMillis }
                IcyAdBlockAppRequestSummary(
                    key = key,
                    label = latest?.appLabel?.takeIf(String::isNotBlank)
                        ?: latest?.appPackage?.takeIf(String::isNotBlank)
                        ?: "未知应用",
                    packageName = latest?.appPackage,
                    requestCount = items.size,
                    blockedCount = items.count { it.blocked },
                    latestAtMillis = latest?.timestampMillis ?: 0L,
                )
            }
            .sortedByDescending { it.latestAtMillis }
            .take(limit.coerceAtLeast(0))

    fun recordDnsQuery(
        context: Context,
        host: String,
        appPackage: String?,
        appLabel: String?,
        blocked: Boolean,
    ) {
        val normalizedHost = normalizeHost(host)
        if (normalizedHost.isBlank()) return
        val now = System.currentTimeMillis()
        val activity = IcyNetworkActivity(
            id = "${now}_${normalizedHost}_${appPackage.orEmpty()}",
            host = normalizedHost,
            url = "https://$normalizedHost",
            appPackage = appPackage,
            appLabel = appLabel,
            status = if (blocked) "REFUSED" else "DNS",
            timestampMillis = now,
            blocked = blocked,
        )
        synchronized(activityLock) {
            val manager = SharedPreferencesManager.getInstance(context)
            // The new entry goes first, so distinctBy keeps it over an older duplicate. Because
            // each call prepends, the list stays newest-first, and take drops the oldest. For
            // example, queries at 12000 ms and 12900 ms for the same host and app share second 12,
            // so only the 12900 ms entry is kept.
            val merged = listOf(activity) + parseActivities(manager.adBlockActivitiesJson)
            // Same host and app within the same second counts as one entry
            val deduped = merged
                .distinctBy {
                    "${it.host}_${it.appPackage}_${it.timestampMillis / 1000L}"
                }
                .take(MAX_ACTIVITIES)
            manager.adBlockActivitiesJson = gson.toJson(deduped)
        }
    }

    fun setHostBlocked(context: Context, host: String, blocked: Boolean) {
        val normalized = normalizeHost(host)
        if (normalized.isBlank()) return
        // The set removes duplicates, and sorting gives a stable order in the stored JSON.
        val hosts = blockedHosts(context).toMutableSet()
        if (blocked) hosts.add(normalized) else hosts.remove(normalized)
        SharedPreferencesManager.getInstance(context).adBlockBlockedHostsJson = gson.toJson(hosts.sorted())
    }

    fun clearActivities(context: Context) {
        synchronized(activityLock) {
            SharedPreferencesManager.getInstance(context).adBlockActivitiesJson = "[]"
        }
    }

    fun isBlocked(context: Context, host: String): Boolean {
        val normalized = normalizeHost(host)
        if (normalized.isBlank()) return false
        // The dot before the rule means "example.com" matches "ads.example.com" but not
        // "badexample.com".
        return blockedHosts(context).any { normalized == it || normalized.endsWith(".$it") }
    }

    fun normalizeHost(host: String): String = host.trim()
        .trimEnd('.')
        .lowercase(Locale.US)
        .removePrefix("https://")
        .removePrefix("http://")
        .substringBefore('/')
        .substringBefore(':')

    /**
     * Null or malformed JSON yields an empty list instead of throwing.
     */
    private fun parseActivities(raw: String?): List<IcyNetworkActivity> =
        runCatching { gson.fromJson<List<IcyNetworkActivity>>(raw, activityListType) }
            .getOrNull()
            .orEmpty()
}
