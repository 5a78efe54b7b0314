package com.obvimex.box.feature.bluetooth.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Each call returns a new state seeded with the default title text.
 */
internal object EditingTitleState : () -> MutableState<String> {
    override fun invoke() = mutableStateOf("ICYliveX识别到适配外设")
}
