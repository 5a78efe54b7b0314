package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Creates a new observable Compose boolean state that starts as false on every invocation.
 */
internal object SearchActiveInitializer : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
