/*
 * Holds one speed-test outcome and builds display text through IcySpeedTester.formatMbps; upload
 * and latency default to zero, and each instance gets the current time and a random id.
 */
package com.obvimex.box.feature.speedtest

import java.util.UUID

data class IcySpeedTestResult(
    val success: Boolean,
    val downloadMbps: Float,
    val downloadedBytes: Long,
    val durationMillis: Long,
    val message: String,
    val downloadDurationMillis: Long = durationMillis,
    val uploadMbps: Float = 0f,
    val uploadedBytes: Long = 0L,
    val uploadDurationMillis: Long = 0L,
    val latencyMillis: Long = 0L,
    val testedAtMillis: Long = System.currentTimeMillis(),
    val id: String = UUID.randomUUID().toString(),
) {
    /**
     * A failed result shows the placeholder whatever speeds were recorded.
     */
    val speedText: String
        get() = if (success) "↓ $downloadSpeedText / ↑ $uploadSpeedText" else "-- Mbps"

    val downloadSpeedText: String
        get() = IcySpeedTester.formatMbps(downloadMbps)

    val uploadSpeedText: String
        get() = IcySpeedTester.formatMbps(uploadMbps)

    /**
     * A latency of zero or less counts as unmeasured.
     */
    val latencyText: String
        get() = if (latencyMillis > 0) "$latencyMillis ms" else "-- ms"
}
