/*
 * Stores the raw end date text in endDateText unchanged; no parsing or date checks happen here.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.MutableState

internal class SelfNotifyEndDateChange(
    private val endDateText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        endDateText.value = text
    }
}
