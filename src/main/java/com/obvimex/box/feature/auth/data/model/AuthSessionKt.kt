/*
 * Membership checks on AuthUser: status must be exactly ACTIVE with a future or absent expiry, and
 * tier checks ignore case.
 */
@file:JvmName("AuthSessionKt")

package com.obvimex.box.feature.auth.data.model

fun AuthUser.isMembershipActive(now: Long = System.currentTimeMillis()): Boolean {
    if (membershipStatus != "ACTIVE") return false
    // No expiry means the membership does not run out
    return membershipExpiresAtEpochMillis == null || membershipExpiresAtEpochMillis > now
}

fun AuthUser.isLogMember(): Boolean {
    return "LOG".equals(membershipTier, ignoreCase = true)
}

fun AuthUser.isFullMember(): Boolean {
    return "FULL".equals(membershipTier, ignoreCase = true)
}

/**
 * Any tier other than LOG, including unknown ones, allows it.
 */
fun AuthUser.canDisableTelemetryUpload(): Boolean {
    return !isLogMember()
}
