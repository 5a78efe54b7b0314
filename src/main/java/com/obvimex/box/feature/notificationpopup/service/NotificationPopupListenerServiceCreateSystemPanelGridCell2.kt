/*
 * Exposes tertiaryTextColor of a bound NotificationPopupListenerService as a function from visual
 * style to a color int.
 */
package com.obvimex.box.feature.notificationpopup.service

internal class NotificationPopupListenerServiceCreateSystemPanelGridCell2(receiver: Any) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, NotificationPopupListenerService::class.java, "tertiaryTextColor", "tertiaryTextColor(Lcom/obvimex/box/feature/notificationpopup/data/model/NotificationPopupVisualStyle;)I", 0), (com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle) -> Int {
    /**
     * Forwards the style unchanged and returns the service's result; the cast throws for a
     * receiver of any other type.
     */
    override fun invoke(p1: com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle): Int = (receiver as NotificationPopupListenerService).tertiaryTextColor(p1)
}
