package com.obvimex.box.feature.auth.data.remote

import com.obvimex.box.feature.auth.data.model.AuthSession

sealed interface AuthGatewayResult {
    data class Success(
        val session: AuthSession
    ) : AuthGatewayResult

    /**
     * requiresLogin is true only when the server no longer accepts the session (HTTP 401 or a
     * session answer asking for re-authentication); callers then clear the stored session.
     */
    data class Failure(
        val message: String,
        val requiresLogin: Boolean = false
    ) : AuthGatewayResult
}
