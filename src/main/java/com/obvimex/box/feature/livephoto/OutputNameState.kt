/*
 * Supplies a fresh Compose string state, starting empty, each time it is invoked.
 */
package com.obvimex.box.feature.livephoto

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object OutputNameState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf("")
    }
}
