/*
 * Cleans typed minute text down to at most two digit characters.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.MutableState

internal class MinuteTextFilter(
    private val minuteText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        // For example, "5:07" keeps "507", then take(2) stores "50".
        minuteText.value = text.filter(Char::isDigit).take(2)
    }
}
