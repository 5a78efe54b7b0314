/*
 * Every field has a default, so an update can name only the fields it sets.
 */
package com.obvimex.box.feature.auth.data.remote

internal data class UserProfileUpdateRequest(
    val acceptedTermsVersion: String? = null,
    val telemetryUploadEnabled: Boolean? = null,
    val weatherApiKey: String? = null,
    val clearWeatherApiKey: Boolean = false,
)
