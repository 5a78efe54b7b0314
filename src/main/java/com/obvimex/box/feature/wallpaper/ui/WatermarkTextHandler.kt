/*
 * Forwards every text change straight into the watermark state without filtering, so an empty
 * string clears it.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.MutableState

/** 封装添加水印页面文本变化的处理逻辑。 */
internal class WatermarkTextHandler(
    private val watermarkTextState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        watermarkTextState.value = text
    }
}
