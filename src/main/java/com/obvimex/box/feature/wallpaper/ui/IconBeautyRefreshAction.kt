/*
 * Callback for a manual refresh of the icon beauty screen. It passes the context, the preferences
 * manager and every icon-related Compose state to refreshIconState.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.feature.iconbeauty.IcyIconPack
import com.obvimex.box.feature.iconbeauty.IcyLaunchableApp

internal class IconBeautyRefreshAction(
    private val context: Context,
    private val prefs: SharedPreferencesManager,
    private val iconPacksState: MutableState<List<IcyIconPack>>,
    private val appsState: MutableState<List<IcyLaunchableApp>>,
    private val appliedGlobalPackState: MutableState<String>,
    private val globalEnabledState: MutableState<Boolean>,
    private val selectedMaskState: MutableState<String>,
    private val selectedBackgroundColorState: MutableState<Int>,
    private val overrideCountState: MutableState<Int>,
    private val iconRevisionState: MutableState<Int>,
    private val statusMessageState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Only this call adds a twelfth argument, a fixed refresh message; the apply and disable
        // actions call refreshIconState without it.
        refreshIconState(context, prefs, iconPacksState, appsState, appliedGlobalPackState, globalEnabledState, selectedMaskState, selectedBackgroundColorState, overrideCountState, iconRevisionState, statusMessageState, "已刷新图标包和应用列表")
    }
}
