package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object EnabledInitializer : () -> MutableState<Boolean> {
    /**
     * Each invoke returns a separate holder, so new items start enabled.
     */
    override fun invoke(): MutableState<Boolean> = mutableStateOf(true)
}
