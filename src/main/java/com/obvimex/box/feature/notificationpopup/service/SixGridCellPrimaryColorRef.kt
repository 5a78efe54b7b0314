/*
 * Turns the host's primaryTextColor method into a function from visual style to Int, so grid cells
 * can resolve their main text value from a style without calling the host directly.
 */
package com.obvimex.box.feature.notificationpopup.service

import com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to NotificationPopupExtendedPanelsHost.primaryTextColor.
private class SixGridCellPrimaryColorRef(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        NotificationPopupExtendedPanelsHost::class.java,
        "primaryTextColor",
        "primaryTextColor(Lcom/obvimex/box/feature/notificationpopup/data/model/NotificationPopupVisualStyle;)I",
        0,
    ),
    Function1<NotificationPopupVisualStyle, Int> {
    /**
     * The receiver is cast on every call, so a receiver that is not a
     * NotificationPopupExtendedPanelsHost fails here rather than at construction.
     */
    override fun invoke(style: NotificationPopupVisualStyle): Int =
        (receiver as NotificationPopupExtendedPanelsHost).primaryTextColor(style)
}
