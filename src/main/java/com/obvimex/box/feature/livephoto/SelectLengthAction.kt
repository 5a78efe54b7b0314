/*
 * Applies a chosen clip length by updating the on-screen selection first, then saving the same
 * seconds value through the preferences manager.
 */
package com.obvimex.box.feature.livephoto

import androidx.compose.runtime.MutableState
import com.obvimex.box.core.common.SharedPreferencesManager

internal class SelectLengthAction(
    private val seconds: Int,
    private val prefs: SharedPreferencesManager,
    private val selectedLengthSeconds: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        selectedLengthSeconds.value = seconds
        prefs.setLivePhotoLengthSeconds(seconds)
    }
}
