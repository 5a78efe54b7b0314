/*
 * Supplies a new title state that starts at NfcPopupProfile.DEFAULT_TITLE rather than empty, so a
 * fresh popup begins with a title.
 */
package com.obvimex.box.feature.nfc.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.obvimex.box.feature.nfc.data.model.NfcPopupProfile

/**
 * Creates state for the popup title field.
 */
private object EditingTitleFactory : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf(NfcPopupProfile.DEFAULT_TITLE)
    }
}
