/*
 * Builds a no-argument callback that passes one fixed visual style to the given selection handler.
 */
package com.obvimex.box.feature.notificationpopup.ui

import com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle

internal fun VisualStyleSelectAction(
    onSelectStyle: (NotificationPopupVisualStyle) -> Unit,
    style: NotificationPopupVisualStyle
): () -> Unit =
    { onSelectStyle(style) }
