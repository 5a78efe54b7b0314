/*
 * Packages starting the ad blocker as a no-argument callback. The constructor captures the
 * context, preferences, VPN permission launcher and four UI states, and each invoke hands them all
 * to startAdBlocker.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.feature.adblock.IcyNetworkActivity

/**
 * Unlike the stop action, this one carries the VPN permission launcher, which startAdBlocker
 * receives alongside the shared states.
 */
internal class AdBlockerStartAction(
    private val context: Context,
    private val vpnPermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val prefs: SharedPreferencesManager,
    private val enabledState: MutableState<Boolean>,
    private val statusMessageState: MutableState<String>,
    private val activitiesState: MutableState<List<IcyNetworkActivity>>,
    private val blockedHostsState: MutableState<List<String>>,
) : () -> Unit {

    /**
     * Keeps no state of its own, so every tap calls startAdBlocker again.
     */
    override fun invoke() {
        startAdBlocker(
            context = context,
            vpnPermissionLauncher = vpnPermissionLauncher,
            prefs = prefs,
            enabledState = enabledState,
            statusMessageState = statusMessageState,
            activitiesState = activitiesState,
            blockedHostsState = blockedHostsState,
        )
    }
}
