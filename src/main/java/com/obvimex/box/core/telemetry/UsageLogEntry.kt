/*
 * A single queued usage event, whose id is used to remove it after upload.
 */
package com.obvimex.box.core.telemetry

data class UsageLogEntry(
    val id: String,
    val eventName: String,
    val payload: Map<String, String> = emptyMap(),
    val createdAtEpochMillis: Long,
)
