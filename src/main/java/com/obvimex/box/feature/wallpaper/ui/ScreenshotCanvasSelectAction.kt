/*
 * Binds one CanvasStyle to a selection callback so it can be used where a click handler with no
 * arguments is expected.
 */
package com.obvimex.box.feature.wallpaper.ui

import com.obvimex.box.feature.screenshot.CanvasStyle

private class ScreenshotCanvasSelectAction(
    private val onCanvasSelected: (CanvasStyle) -> Unit,
    private val canvas: CanvasStyle
) : Function0<Unit> {
    override fun invoke() {
        onCanvasSelected(canvas)
    }
}
