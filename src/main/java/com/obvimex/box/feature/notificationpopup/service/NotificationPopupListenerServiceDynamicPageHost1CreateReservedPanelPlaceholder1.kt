/*
 * Exposes createMusicCardBackground of a bound NotificationPopupListenerServiceDynamicPageHost1 as
 * a function from visual style to Drawable. The owner class, name and JVM signature passed to the
 * base describe the target for reflection and equality.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.graphics.drawable.Drawable

internal class NotificationPopupListenerServiceDynamicPageHost1CreateReservedPanelPlaceholder1(receiver: Any) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, NotificationPopupListenerServiceDynamicPageHost1::class.java, "createMusicCardBackground", "createMusicCardBackground(Lcom/obvimex/box/feature/notificationpopup/data/model/NotificationPopupVisualStyle;)Landroid/graphics/drawable/Drawable;", 0), (com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle) -> android.graphics.drawable.Drawable {
    /**
     * The receiver is cast on every call, so binding a receiver of another type fails with
     * ClassCastException.
     */
    override fun invoke(p1: com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle): Drawable = (receiver as NotificationPopupListenerServiceDynamicPageHost1).createMusicCardBackground(p1)
}
