/*
 * Names the six launch stages, declared in order from poster display through to the main app.
 */
package com.obvimex.box.feature.auth.ui

internal enum class LaunchStage {
    POSTERS,
    CHECKING_SESSION,
    AUTH,
    TERMS,
    MEMBERSHIP,
    APP
}
