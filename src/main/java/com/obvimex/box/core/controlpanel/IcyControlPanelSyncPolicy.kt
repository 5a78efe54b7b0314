/*
 * Decides how control-panel syncs are handled: which action a result code triggers, how long to
 * wait before a retry, and the debounce and minimum-interval timing for targeted syncs, where
 * interactive ones get shorter waits.
 */
package com.obvimex.box.core.controlpanel

import com.obvimex.box.api.IcyControlPanelApi

// Maps a panel sync result code to the action to take.
fun icyControlPanelResultAction(code: Int): IcyControlPanelResultAction =
    when (code) {
        IcyControlPanelApi.RESULT_OK -> IcyControlPanelResultAction.ACCEPT
        IcyControlPanelApi.RESULT_RATE_LIMITED -> IcyControlPanelResultAction.RETRY_RATE_LIMITED
        IcyControlPanelApi.RESULT_STALE_REVISION -> IcyControlPanelResultAction.RETRY_STALE_REVISION
        else -> IcyControlPanelResultAction.DROP
    }

fun icyControlPanelRetryDelayMs(
    attempt: Int,
    serverDelayMs: Long = 0L,
    baseDelayMs: Long = 750L,
    maxDelayMs: Long = 6_000L
): Long {
    // The backoff doubles with each attempt for at most four steps; with the defaults, attempt 1
    // gives 750, attempt 3 gives 3000, and attempt 5 or later gives 6000, while attempt 0 or below
    // is treated as attempt 1.
    val retryIndex = (attempt - 1).coerceIn(0, 3)
    val exponential = baseDelayMs.coerceAtLeast(0L) * (1L shl retryIndex)
    // A larger server delay replaces the backoff, but maxDelayMs still caps the result, and
    // negative inputs count as zero.
    return maxOf(exponential, serverDelayMs.coerceAtLeast(0L))
        .coerceAtMost(maxDelayMs.coerceAtLeast(0L))
}

fun icyControlPanelTargetedSyncDebounceMs(interactive: Boolean): Long {
    return if (interactive) 16L else 80L
}

fun icyControlPanelTargetedSyncMinimumIntervalMs(interactive: Boolean): Long {
    return if (interactive) 64L else 350L
}
