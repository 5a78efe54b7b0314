/*
 * Tokens with epoch-millisecond expiries and the user; refresh expiry may be null.
 */
package com.obvimex.box.feature.auth.data.model

data class AuthSession(
    val accessToken: String,
    val refreshToken: String,
    val accessTokenExpiresAtEpochMillis: Long,
    val refreshTokenExpiresAtEpochMillis: Long?,
    val user: AuthUser
)
