/*
 * Has the same three-field shape as the card spec, but describes the enclosing container.
 */
package com.obvimex.box.feature.notificationpopup.service

internal data class TransientPreviewContainerSpec(
    val widthPx: Int,
    val heightPx: Int,
    val bottomOffsetPx: Int,
)
