/*
 * Each invoke creates a new observable nullable String Compose state that starts as null, so
 * callers never share one instance.
 */
package com.obvimex.box.feature.nfc.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object EditingProfileIdState : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
