/*
 * Wraps a host object as a one-argument function that turns a visual style into a card background
 * drawable, so the host's createContentCardBackground can be handed to code expecting a Function1.
 * The receiver is only cast when invoke runs, so a receiver of any other type is not rejected at
 * construction.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.graphics.drawable.Drawable
import com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to NotificationPopupExtendedPanelsHost.createContentCardBackground.
private class SixGridCellCardBackgroundRef(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        NotificationPopupExtendedPanelsHost::class.java,
        "createContentCardBackground",
        "createContentCardBackground(Lcom/obvimex/box/feature/notificationpopup/data/model/NotificationPopupVisualStyle;)Landroid/graphics/drawable/Drawable;",
        0,
    ),
    Function1<NotificationPopupVisualStyle, Drawable?> {
    /**
     * Returns non-null Drawable, narrowing the nullable Drawable? that the Function1 type allows.
     */
    override fun invoke(style: NotificationPopupVisualStyle): Drawable =
        (receiver as NotificationPopupExtendedPanelsHost).createContentCardBackground(style)
}
