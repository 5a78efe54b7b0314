/*
 * Exposes createContentCardBackground of a bound NotificationPopupListenerService as a function
 * from visual style to Drawable, so callers can pass the method around as a value.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.graphics.drawable.Drawable

internal class NotificationPopupListenerServiceCreateSystemPanelGridCell1(receiver: Any) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, NotificationPopupListenerService::class.java, "createContentCardBackground", "createContentCardBackground(Lcom/obvimex/box/feature/notificationpopup/data/model/NotificationPopupVisualStyle;)Landroid/graphics/drawable/Drawable;", 0), (com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle) -> Drawable {
    /**
     * The receiver is cast on every call, so a receiver of another type throws ClassCastException
     * here.
     */
    override fun invoke(p1: com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle): Drawable = (receiver as NotificationPopupListenerService).createContentCardBackground(p1)
}
