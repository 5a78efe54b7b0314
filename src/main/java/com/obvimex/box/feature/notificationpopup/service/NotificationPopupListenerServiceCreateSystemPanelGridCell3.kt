/*
 * Exposes primaryTextColor of a bound NotificationPopupListenerService as a function from visual
 * style to a color int.
 */
package com.obvimex.box.feature.notificationpopup.service

internal class NotificationPopupListenerServiceCreateSystemPanelGridCell3(receiver: Any) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, NotificationPopupListenerService::class.java, "primaryTextColor", "primaryTextColor(Lcom/obvimex/box/feature/notificationpopup/data/model/NotificationPopupVisualStyle;)I", 0), (com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle) -> Int {
    /**
     * This is a plain delegation: the same style goes in and the service's color comes back, after
     * a cast that rejects other receivers.
     */
    override fun invoke(p1: com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle): Int = (receiver as NotificationPopupListenerService).primaryTextColor(p1)
}
