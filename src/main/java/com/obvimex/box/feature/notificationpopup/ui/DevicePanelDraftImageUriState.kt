/*
 * Supplies a new nullable Compose string state, starting at null, for the draft image of a device
 * panel.
 */
package com.obvimex.box.feature.notificationpopup.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class DevicePanelDraftImageUriState : Function0<MutableState<String?>> {
    override fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
