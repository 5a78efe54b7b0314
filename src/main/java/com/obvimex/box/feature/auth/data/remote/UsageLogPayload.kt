/*
 * One usage event with string key-value details and its creation time in epoch milliseconds.
 */
package com.obvimex.box.feature.auth.data.remote

internal data class UsageLogPayload(
    val id: String,
    val eventName: String,
    val payload: Map<String, String>,
    val createdAtEpochMillis: Long,
)
