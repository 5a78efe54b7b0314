/*
 * Each call creates a new MutableState holding an empty string as the query's blank starting
 * value.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object AdBlockerQueryStateInit : () -> MutableState<String> {

    override fun invoke(): MutableState<String> = mutableStateOf("")
}
