/*
 * Carries the user payload returned for a profile request.
 */
package com.obvimex.box.feature.auth.data.remote

internal data class UserProfileResponse(
    val user: AuthUserPayload,
)
