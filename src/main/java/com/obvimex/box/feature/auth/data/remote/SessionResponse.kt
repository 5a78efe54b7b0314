package com.obvimex.box.feature.auth.data.remote

/**
 * user is always required; requiresReauth defaults to false and token expiry to null.
 */
private data class SessionResponse(
    val user: AuthUserPayload,
    val accessTokenExpiresAtEpochMillis: Long? = null,
    val requiresReauth: Boolean = false
)
