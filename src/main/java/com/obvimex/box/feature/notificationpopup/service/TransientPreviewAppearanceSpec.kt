/*
 * Bundles every size, spacing, padding, offset and corner value for one transient preview's
 * content into a single immutable value.
 */
package com.obvimex.box.feature.notificationpopup.service

/**
 * Text sizes are Float so fractional sizes pass through, while every spacing, size and radius
 * stays a whole Int.
 */
internal data class TransientPreviewAppearanceSpec(
    val contentStartPaddingPx: Int,
    val contentEndPaddingPx: Int,
    val contentVerticalPaddingPx: Int,
    val contentOffsetYPx: Int,
    val iconContainerSizePx: Int,
    val iconSizePx: Int,
    val titleTextSizeSp: Float,
    val messageTextSizeSp: Float,
    val timeTextSizeSp: Float,
    val actionTextSizeSp: Float,
    val titleTimeSpacingPx: Int,
    val iconTextSpacingPx: Int,
    val messageTopMarginPx: Int,
    val actionStartMarginPx: Int,
    val actionHorizontalPaddingPx: Int,
    val actionVerticalPaddingPx: Int,
    val cardCornerRadiusDp: Int,
    val actionCornerRadiusDp: Int,
)
