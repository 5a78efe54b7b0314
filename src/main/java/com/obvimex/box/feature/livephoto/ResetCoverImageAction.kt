/*
 * Clears the chosen cover image by setting its Uri text to empty, then posts a fixed status
 * message.
 */
package com.obvimex.box.feature.livephoto

import androidx.compose.runtime.MutableState

internal class ResetCoverImageAction(
    private val coverImageUriText: MutableState<String>,
    private val statusMessage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        coverImageUriText.value = ""
        statusMessage.value = "已恢复自动使用视频中间帧"
    }
}
