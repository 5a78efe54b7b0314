package com.obvimex.box.core.common

/**
 * The next sync revision: above the stored one and above minimumExclusive, and at least the wall
 * clock. With current 1000, now 990 and minimumExclusive 0, the result is 1001.
 */
fun nextIcyControlPanelRevision(current: Long, now: Long, minimumExclusive: Long): Long {
    return maxOf(current + 1L, now, minimumExclusive + 1L)
}
