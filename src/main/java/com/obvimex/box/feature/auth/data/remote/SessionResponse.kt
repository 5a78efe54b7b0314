package com.obvimex.box.feature.auth.data.remote

/**
 * user is always required; requiresReauth defaults to false and token expiry to null. Sign-in and
 * register answers carry the tokens; a session check may leave them out, keeping the current ones.
 */
internal data class SessionResponse(
    val user: AuthUserPayload,
    val accessTokenExpiresAtEpochMillis: Long? = null,
    val requiresReauth: Boolean = false,
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val refreshTokenExpiresAtEpochMillis: Long? = null
)
