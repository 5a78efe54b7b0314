/*
 * Exposes tertiaryTextColor as a function from visual style to a color int, with
 * NotificationPopupListenerService named as the owner.
 */
package com.obvimex.box.feature.notificationpopup.service

internal class NotificationPopupListenerServiceDynamicPageHost1CreateSystemPanelGridCell2(receiver: Any) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, NotificationPopupListenerService::class.java, "tertiaryTextColor", "tertiaryTextColor(Lcom/obvimex/box/feature/notificationpopup/data/model/NotificationPopupVisualStyle;)I", 0), (com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle) -> Int {
    /**
     * The receiver is cast to NotificationPopupListenerService, not to the dynamic page host, so
     * it must be an instance of the service.
     */
    override fun invoke(p1: com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle): Int = (receiver as NotificationPopupListenerService).tertiaryTextColor(p1)
}
