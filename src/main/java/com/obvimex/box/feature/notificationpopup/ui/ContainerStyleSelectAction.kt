/*
 * Builds a no-argument callback that passes one fixed container style to the given selection
 * handler.
 */
package com.obvimex.box.feature.notificationpopup.ui

import com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupContainerStyle

internal fun ContainerStyleSelectAction(
    onSelectStyle: (NotificationPopupContainerStyle) -> Unit,
    style: NotificationPopupContainerStyle
): () -> Unit =
    { onSelectStyle(style) }
