/*
 * Supplies a new Compose boolean state, starting false, for whether the first permission refresh
 * has happened.
 */
package com.obvimex.box.feature.notificationpopup.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private class HasPerformedInitialPermissionRefreshState : Function0<MutableState<Boolean>> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
