/*
 * Caption title drawn by ScreenshotCaptionRenderer, plus the default export subtitle.
 */
package com.obvimex.box.feature.screenshot

internal const val ScreenshotCaptionTitle = "icyBox"
internal const val DefaultScreenshotCaptionSubtitle = "Framed Android screenshot by icy ecosystem"
