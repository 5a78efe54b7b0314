/*
 * Keeps only the digits of the typed end input, at most four, so 'a12345' becomes '1234'.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.MutableState

internal class GalleryEndInputAction(
    private val endInput: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(input: String) {
        endInput.value = input.filter(Char::isDigit).take(4)
    }
}
