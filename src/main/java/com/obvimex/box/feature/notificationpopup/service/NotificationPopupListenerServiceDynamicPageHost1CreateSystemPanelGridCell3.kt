/*
 * Exposes primaryTextColor of a bound NotificationPopupListenerServiceDynamicPageHost1 as a
 * function from visual style to a color int.
 */
package com.obvimex.box.feature.notificationpopup.service

internal class NotificationPopupListenerServiceDynamicPageHost1CreateSystemPanelGridCell3(receiver: Any) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, NotificationPopupListenerServiceDynamicPageHost1::class.java, "primaryTextColor", "primaryTextColor(Lcom/obvimex/box/feature/notificationpopup/data/model/NotificationPopupVisualStyle;)I", 0), (com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle) -> Int {
    /**
     * Forwards the style unchanged and returns the host's color; a receiver of another type makes
     * the cast throw ClassCastException.
     */
    override fun invoke(p1: com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle): Int = (receiver as NotificationPopupListenerServiceDynamicPageHost1).primaryTextColor(p1)
}
