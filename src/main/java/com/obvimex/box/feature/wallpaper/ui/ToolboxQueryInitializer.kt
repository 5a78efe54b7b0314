package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Creates a new observable Compose string state that starts empty on every invocation.
 */
internal object ToolboxQueryInitializer : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
