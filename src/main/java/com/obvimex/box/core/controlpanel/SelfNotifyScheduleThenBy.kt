/*
 * Wraps any pair comparator, such as SelfNotifyScheduleCompareBy, and breaks its ties by item
 * title.
 */
package com.obvimex.box.core.controlpanel

import com.obvimex.box.feature.selfnotify.IcySelfNotifyItem

import java.util.Comparator

/** 先按给定比较器排序，相同时再按标题排序 */
class SelfNotifyScheduleThenBy(private val primary: Comparator<Pair<IcySelfNotifyItem, Long?>>) :
    Comparator<Pair<IcySelfNotifyItem, Long?>> {
    override fun compare(a: Pair<IcySelfNotifyItem, Long?>, b: Pair<IcySelfNotifyItem, Long?>): Int {
        val c = primary.compare(a, b)
        return if (c != 0) {
            c
        } else {
            // Reached only when primary returns 0; e.g. equal times with titles "A" and "B" give a
            // negative result.
            compareValues(a.first.title, b.first.title)
        }
    }
}
