/*
 * Groups a window's width and height with a bottom offset in pixels as one immutable value.
 */
package com.obvimex.box.feature.notificationpopup.service

data class PanelWindowBounds(
    val width: Int,
    val height: Int,
    val bottomOffsetPx: Int,
)
