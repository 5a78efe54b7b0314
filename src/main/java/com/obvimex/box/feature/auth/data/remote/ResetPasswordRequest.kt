/*
 * Pairs an account email with the new password to set.
 */
package com.obvimex.box.feature.auth.data.remote

internal data class ResetPasswordRequest(
    val email: String,
    val newPassword: String
)
