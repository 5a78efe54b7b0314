/*
 * Callback that applies the selected icon pack globally and then reloads the icon screen state.
 * getSelectedIconPack resolves the package name held in selectedPackState, and the result goes to
 * IcyIconBeautifier.applyGlobalIconPack. The string that call returns becomes the status message.
 * refreshIconState then receives every pack list, app list, flag, mask, color, count and revision
 * state held here.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.feature.iconbeauty.IcyIconBeautifier
import com.obvimex.box.feature.iconbeauty.IcyIconPack
import com.obvimex.box.feature.iconbeauty.IcyLaunchableApp

internal class IconBeautyApplyGlobalAction(
    private val context: Context,
    private val selectedPackState: MutableState<String>,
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
        setIconBeautyStatusMessage(statusMessageState, IcyIconBeautifier.applyGlobalIconPack(context, getSelectedIconPack(selectedPackState)))
        // Runs only after the apply result has been written to the status message. Unlike
        // IconBeautyRefreshAction, it passes no extra message argument.
        refreshIconState(context, prefs, iconPacksState, appsState, appliedGlobalPackState, globalEnabledState, selectedMaskState, selectedBackgroundColorState, overrideCountState, iconRevisionState, statusMessageState)
    }
}
