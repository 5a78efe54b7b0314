/*
 * Copies each Boolean it receives into the enabled state, replacing the previous value.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.MutableState

internal class SelfNotifyEnabledChange(
    private val enabled: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        enabled.value = value
    }
}
