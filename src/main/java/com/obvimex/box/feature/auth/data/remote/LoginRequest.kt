/*
 * Holds login credentials plus an optional accepted terms version, null by default.
 */
package com.obvimex.box.feature.auth.data.remote

internal data class LoginRequest(
    val email: String,
    val password: String,
    val acceptedTermsVersion: String? = null
)
