/*
 * Sorts item–time pairs into schedule order, earliest time first.
 */
package com.obvimex.box.core.controlpanel

import com.obvimex.box.feature.selfnotify.IcySelfNotifyItem

import java.util.Comparator

/** 按 Pair 第二项升序排列，null 视为 Long.MAX_VALUE（排在最后） */
class SelfNotifyScheduleCompareBy : Comparator<Pair<IcySelfNotifyItem, Long?>> {
    /**
     * Example: 5 vs null becomes 5 vs Long.MAX_VALUE, which is negative; a stored Long.MAX_VALUE
     * ties with null.
     */
    override fun compare(a: Pair<IcySelfNotifyItem, Long?>, b: Pair<IcySelfNotifyItem, Long?>): Int =
        compareValues(a.second ?: Long.MAX_VALUE, b.second ?: Long.MAX_VALUE)
}
