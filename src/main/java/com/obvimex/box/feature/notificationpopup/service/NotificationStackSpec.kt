/*
 * Holds a card's top offset, scale, alpha and elevation together as one immutable value.
 */
package com.obvimex.box.feature.notificationpopup.service

data class NotificationStackSpec(
    val top: Float,
    val scale: Float,
    val alpha: Float,
    val elevation: Float,
)
