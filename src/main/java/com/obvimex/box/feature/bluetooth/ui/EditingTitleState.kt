/*
 * Each invoke creates a new, independent title state seeded with
 * BluetoothPopupProfile.DEFAULT_TITLE, so the title starts from that default.
 */
package com.obvimex.box.feature.bluetooth.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.obvimex.box.feature.bluetooth.data.model.BluetoothPopupProfile

internal object EditingTitleState : () -> MutableState<String> {
    override fun invoke() = mutableStateOf(BluetoothPopupProfile.DEFAULT_TITLE)
}
