/*
 * Carries sign-up data; the display name and accepted terms version may stay null.
 */
package com.obvimex.box.feature.auth.data.remote

internal data class RegisterRequest(
    val email: String,
    val password: String,
    val displayName: String? = null,
    val acceptedTermsVersion: String? = null
)
