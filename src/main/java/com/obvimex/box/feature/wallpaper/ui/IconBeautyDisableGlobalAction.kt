/*
 * Callback that turns off the global icon pack and reloads the icon screen state. The string
 * returned by IcyIconBeautifier.disableGlobalIconPack becomes the status message. refreshIconState
 * is then called with the same eleven arguments as in IconBeautyApplyGlobalAction.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.feature.iconbeauty.IcyIconBeautifier
import com.obvimex.box.feature.iconbeauty.IcyIconPack
import com.obvimex.box.feature.iconbeauty.IcyLaunchableApp

internal class IconBeautyDisableGlobalAction(
    private val context: Context,
    private val statusMessageState: MutableState<String>,
    private val prefs: SharedPreferencesManager,
    private val iconPacksState: MutableState<List<IcyIconPack>>,
    private val appsState: MutableState<List<IcyLaunchableApp>>,
    private val appliedGlobalPackState: MutableState<String>,
    private val globalEnabledState: MutableState<Boolean>,
    private val selectedMaskState: MutableState<String>,
    private val selectedBackgroundColorState: MutableState<Int>,
    private val overrideCountState: MutableState<Int>,
    private val iconRevisionState: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        setIconBeautyStatusMessage(statusMessageState, IcyIconBeautifier.disableGlobalIconPack(context))
        // Placed after the disable call, so the reload reads whatever state that call left behind.
        // Unlike the refresh action, no extra message is passed here.
        refreshIconState(context, prefs, iconPacksState, appsState, appliedGlobalPackState, globalEnabledState, selectedMaskState, selectedBackgroundColorState, overrideCountState, iconRevisionState, statusMessageState)
    }
}
