/*
 * Keeps only the digits of the typed start input, at most four, so 'x9-8' becomes '98'.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.MutableState

internal class GalleryStartInputAction(
    private val startInput: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(input: String) {
        startInput.value = input.filter(Char::isDigit).take(4)
    }
}
