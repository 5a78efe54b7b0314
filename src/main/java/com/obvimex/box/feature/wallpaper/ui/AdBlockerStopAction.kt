/*
 * Wraps stopping the ad blocker as a no-argument callback that passes its captured context,
 * preferences and UI states to stopAdBlocker on each invoke.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.feature.adblock.IcyNetworkActivity

/**
 * Takes the same four states as the start action but not the launcher. When both actions are built
 * from the same instances, both helpers receive one shared set of state objects.
 */
internal class AdBlockerStopAction(
    private val context: Context,
    private val prefs: SharedPreferencesManager,
    private val enabledState: MutableState<Boolean>,
    private val statusMessageState: MutableState<String>,
    private val activitiesState: MutableState<List<IcyNetworkActivity>>,
    private val blockedHostsState: MutableState<List<String>>,
) : () -> Unit {

    override fun invoke() {
        stopAdBlocker(
            context = context,
            prefs = prefs,
            enabledState = enabledState,
            statusMessageState = statusMessageState,
            activitiesState = activitiesState,
            blockedHostsState = blockedHostsState,
        )
    }
}
