/*
 * Bundles the frame, canvas, shadow and caption choices for a preset export, with a default
 * subtitle and canvas color.
 */
package com.obvimex.box.feature.screenshot

data class PresetScreenshotExportOptions(
    val framePreset: PhoneFramePreset,
    val canvasStyle: CanvasStyle,
    val includeShadow: Boolean,
    val includeCaption: Boolean,
    val captionSubtitle: String = DefaultScreenshotCaptionSubtitle,
    val customCanvasColor: String = "#5C8DFF"
)
