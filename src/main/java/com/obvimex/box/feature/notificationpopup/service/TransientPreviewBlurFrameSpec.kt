/*
 * Holds the blur frame's width, height and bottom offset as whole integers.
 */
package com.obvimex.box.feature.notificationpopup.service

internal data class TransientPreviewBlurFrameSpec(
    val widthPx: Int,
    val heightPx: Int,
    val bottomOffsetPx: Int,
)
