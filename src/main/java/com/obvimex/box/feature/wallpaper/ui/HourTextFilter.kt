/*
 * Cleans typed hour text down to at most two digit characters.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.MutableState

internal class HourTextFilter(
    private val hourText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        // For example, "1a23" keeps "123", then take(2) stores "12".
        hourText.value = text.filter(Char::isDigit).take(2)
    }
}
