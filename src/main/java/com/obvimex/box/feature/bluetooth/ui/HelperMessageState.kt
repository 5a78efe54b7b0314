/*
 * Each invoke creates a new, independent helper-message state starting at null.
 */
package com.obvimex.box.feature.bluetooth.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object HelperMessageState : () -> MutableState<String?> {
    override fun invoke() = mutableStateOf<String?>(null)
}
