/*
 * Wraps a batch of usage log events into one upload body.
 */
package com.obvimex.box.feature.auth.data.remote

internal data class UsageLogUploadRequest(
    val logs: List<UsageLogPayload>,
)
