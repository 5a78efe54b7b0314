/*
 * Describes a header button by icon resource, click callback and an enabled flag that defaults to
 * true.
 */
package com.obvimex.box.feature.notificationpopup.service

data class PanelHeaderAction(
    val iconRes: Int,
    val enabled: Boolean = true,
    val onClick: () -> Unit,
)
