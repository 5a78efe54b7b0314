/*
 * Each invoke creates a new, independent image-importing flag starting as false.
 */
package com.obvimex.box.feature.bluetooth.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object IsImportingImageState : () -> MutableState<Boolean> {
    override fun invoke() = mutableStateOf(false)
}
