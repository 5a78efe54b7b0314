/*
 * Orders map entries by their Long value, largest first, and ignores the keys.
 */
package com.obvimex.box.feature.notificationpopup.service

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class UsageEntryRecencyComparator : Comparator<Map.Entry<*, Long>> {
    /**
     * The arguments are swapped to sort descending, so 9 comes before 3.
     */
    override fun compare(left: Map.Entry<*, Long>, right: Map.Entry<*, Long>): Int =
        compareValues(right.value, left.value)
}
