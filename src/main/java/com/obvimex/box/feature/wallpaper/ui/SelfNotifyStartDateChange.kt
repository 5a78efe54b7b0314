/*
 * Stores the raw start date text in startDateText unchanged; nothing is parsed or checked here.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.MutableState

internal class SelfNotifyStartDateChange(
    private val startDateText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        startDateText.value = text
    }
}
