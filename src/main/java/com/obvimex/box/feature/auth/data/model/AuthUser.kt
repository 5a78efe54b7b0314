/*
 * Holds a signed-in user's account, membership and consent flags as an immutable value; unset
 * fields default to an inactive membership with no tier, unaccepted terms and telemetry upload on.
 */
package com.obvimex.box.feature.auth.data.model

data class AuthUser(
    val id: String,
    val email: String,
    val displayName: String? = null,
    val membershipStatus: String = "INACTIVE",
    val membershipTier: String = "NONE",
    val membershipExpiresAtEpochMillis: Long? = null,
    val hasAcceptedTerms: Boolean = false,
    val telemetryUploadEnabled: Boolean = true,
    val hasCloudWeatherApiKey: Boolean = false,
    val pendingUsageLogCollection: Boolean = false,
    val usageLogCollectionRequestedAtEpochMillis: Long? = null
)
