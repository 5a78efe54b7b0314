/*
 * Each invoke creates a new, independent editor-visibility state starting as false.
 */
package com.obvimex.box.feature.bluetooth.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object IsEditorVisibleState : () -> MutableState<Boolean> {
    override fun invoke() = mutableStateOf(false)
}
