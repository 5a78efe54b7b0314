/*
 * Holds the position, scale, alpha and elevation used to draw one stack card.
 */
package com.obvimex.box.feature.notificationpopup.service

internal data class RecentTaskStackSpec(
    val top: Float,
    val scale: Float,
    val alpha: Float,
    val elevation: Float
)
