/*
 * Writes each received string into the content state as is, with no trimming or checks.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.MutableState

internal class SelfNotifyContentChange(
    private val content: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        content.value = text
    }
}
