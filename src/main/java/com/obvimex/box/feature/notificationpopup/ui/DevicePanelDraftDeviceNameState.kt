/*
 * Supplies a new Compose string state, starting empty, for the draft device name of a device
 * panel.
 */
package com.obvimex.box.feature.notificationpopup.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class DevicePanelDraftDeviceNameState : Function0<MutableState<String>> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
