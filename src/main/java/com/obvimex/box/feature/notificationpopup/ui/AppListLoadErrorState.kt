/*
 * Supplies a fresh observable error holder that starts at null, meaning no load error is recorded.
 */
package com.obvimex.box.feature.notificationpopup.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object AppListLoadErrorState : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf(value = null)
}
