/*
 * Zero-argument callback that passes its fixed canvas style to onCanvasSelected each time it runs.
 */
package com.obvimex.box.feature.wallpaper.ui

import com.obvimex.box.feature.screenshot.CanvasStyle

internal class ScreenshotCanvasSelected(
    private val onCanvasSelected: (CanvasStyle) -> Unit,
    private val canvas: CanvasStyle,
) : () -> Unit {
    override fun invoke() {
        onCanvasSelected(canvas)
    }
}
