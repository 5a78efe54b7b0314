/*
 * Adapts the editor's title state into a callback that replaces it with each new value.
 */
package com.obvimex.box.feature.bluetooth.ui

import androidx.compose.runtime.MutableState

private class EditingTitleSetter(private val editingTitle: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        editingTitle.value = value
    }
}
