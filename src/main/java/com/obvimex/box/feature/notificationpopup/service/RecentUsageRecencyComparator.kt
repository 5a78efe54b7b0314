/*
 * Orders usage stats by last-used time, newest first.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.app.usage.UsageStats

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class RecentUsageRecencyComparator : Comparator<UsageStats> {
    /**
     * The arguments are swapped to sort descending, so a stat used at 200 comes before one used at
     * 100.
     */
    override fun compare(left: UsageStats, right: UsageStats): Int =
        compareValues(right.lastTimeUsed, left.lastTimeUsed)
}
