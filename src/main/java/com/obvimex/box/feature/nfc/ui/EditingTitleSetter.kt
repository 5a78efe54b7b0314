package com.obvimex.box.feature.nfc.ui

import androidx.compose.runtime.MutableState

/**
 * Updates the editing title state from the title field.
 */
private class EditingTitleSetter(
    private val editingTitle: MutableState<String>
) : (String) -> Unit {
    /**
     * The value is stored exactly as typed, with no trimming, and readers of the state recompose.
     */
    override fun invoke(value: String) {
        editingTitle.value = value
    }
}
