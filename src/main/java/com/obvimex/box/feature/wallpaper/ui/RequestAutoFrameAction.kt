/*
 * Adapts requestAutoFrame to a (Boolean) -> Unit callback: the toggled value arrives as enabled
 * and is passed last, after the captured preferences, context, permission launcher and state
 * holders.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.obvimex.box.core.common.SharedPreferencesManager

internal class RequestAutoFrameAction(
    private val prefs: SharedPreferencesManager,
    private val context: Context,
    private val mediaPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val autoFrameEnabled: MutableState<Boolean>,
    private val message: MutableState<String>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        requestAutoFrame(prefs, context, mediaPermissionLauncher, autoFrameEnabled, message, enabled)
    }
}
