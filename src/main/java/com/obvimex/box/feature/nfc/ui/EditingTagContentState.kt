/*
 * Each invoke returns a new observable String Compose state that starts as an empty string rather
 * than null.
 */
package com.obvimex.box.feature.nfc.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object EditingTagContentState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
