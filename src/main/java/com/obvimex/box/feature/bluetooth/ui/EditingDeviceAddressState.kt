/*
 * Each invoke creates a new, independent device-address state starting as an empty string.
 */
package com.obvimex.box.feature.bluetooth.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object EditingDeviceAddressState : () -> MutableState<String> {
    override fun invoke() = mutableStateOf("")
}
