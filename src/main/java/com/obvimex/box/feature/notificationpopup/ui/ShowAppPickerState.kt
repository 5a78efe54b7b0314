/*
 * Supplies a new Compose boolean state, starting false, for whether the app picker is shown.
 */
package com.obvimex.box.feature.notificationpopup.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class ShowAppPickerState : Function0<MutableState<Boolean>> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
