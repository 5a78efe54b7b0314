/*
 * Supplies a new Compose boolean state, starting false, for whether appearance settings are shown.
 */
package com.obvimex.box.feature.notificationpopup.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private class ShowAppearanceSettingsState : Function0<MutableState<Boolean>> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
