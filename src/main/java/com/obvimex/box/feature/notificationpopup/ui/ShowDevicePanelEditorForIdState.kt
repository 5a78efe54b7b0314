/*
 * Supplies a new nullable Compose string state, starting null, for the id whose device panel
 * editor is shown.
 */
package com.obvimex.box.feature.notificationpopup.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class ShowDevicePanelEditorForIdState : Function0<MutableState<String?>> {
    override fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
