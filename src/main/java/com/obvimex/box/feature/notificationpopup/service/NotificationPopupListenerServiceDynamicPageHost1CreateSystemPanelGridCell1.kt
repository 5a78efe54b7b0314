/*
 * Exposes createContentCardBackground of a bound NotificationPopupListenerServiceDynamicPageHost1
 * as a function from visual style to Drawable, so the method can be passed as a value.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.graphics.drawable.Drawable

internal class NotificationPopupListenerServiceDynamicPageHost1CreateSystemPanelGridCell1(receiver: Any) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, NotificationPopupListenerServiceDynamicPageHost1::class.java, "createContentCardBackground", "createContentCardBackground(Lcom/obvimex/box/feature/notificationpopup/data/model/NotificationPopupVisualStyle;)Landroid/graphics/drawable/Drawable;", 0), (com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle) -> Drawable {
    /**
     * The receiver is cast on every call, so binding a receiver of another type fails here with
     * ClassCastException rather than at construction.
     */
    override fun invoke(p1: com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle): Drawable = (receiver as NotificationPopupListenerServiceDynamicPageHost1).createContentCardBackground(p1)
}
