/*
 * Holds only a refresh token, which is required and non-null.
 */
package com.obvimex.box.feature.auth.data.remote

internal data class LogoutRequest(
    val refreshToken: String
)
