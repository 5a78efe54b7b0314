/*
 * Supplies a new Compose state holding a picker mode as its enum name, starting at FILTER.
 */
package com.obvimex.box.feature.notificationpopup.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class PickerModeState : Function0<MutableState<String>> {
    override fun invoke(): MutableState<String> = mutableStateOf(NotificationPopupPickerMode.FILTER.name)
}
