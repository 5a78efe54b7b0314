/*
 * Holds card width, height and bottom offset; data-class equality compares all three.
 */
package com.obvimex.box.feature.notificationpopup.service

internal data class TransientPreviewCardLayoutSpec(
    val cardWidthPx: Int,
    val cardHeightPx: Int,
    val bottomOffsetPx: Int,
)
