/*
 * Carries a user's identity, membership and consent flags; only id and email must be supplied.
 */
package com.obvimex.box.feature.auth.data.remote

internal data class AuthUserPayload(
    val id: String,
    val email: String,
    val displayName: String? = null,
    val membershipStatus: String? = "INACTIVE",
    val membershipTier: String? = "NONE",
    val membershipExpiresAtEpochMillis: Long? = null,
    val hasAcceptedTerms: Boolean = false,
    val telemetryUploadEnabled: Boolean = true,
    val hasCloudWeatherApiKey: Boolean = false,
    val pendingUsageLogCollection: Boolean = false,
    val usageLogCollectionRequestedAtEpochMillis: Long? = null
)
