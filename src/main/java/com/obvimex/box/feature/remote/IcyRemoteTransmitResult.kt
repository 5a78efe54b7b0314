/*
 * Holds a success flag and message, with optional profile and command ids defaulting to null.
 */
package com.obvimex.box.feature.remote

data class IcyRemoteTransmitResult(
    val success: Boolean,
    val message: String,
    val profileId: String? = null,
    val commandId: String? = null
)
