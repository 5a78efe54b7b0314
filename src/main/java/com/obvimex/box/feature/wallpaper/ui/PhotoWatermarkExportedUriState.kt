/*
 * Each call returns a new, independent MutableState starting as an empty string, for the exported
 * URI.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object PhotoWatermarkExportedUriState : Function0<MutableState<String>> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
