/*
 * Adapts the host's dp method into an Int-to-Int function; the receiver is cast on each call, so
 * it must be a NotificationPopupExtendedPanelsHost or invoke fails.
 */
package com.obvimex.box.feature.notificationpopup.service

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to NotificationPopupExtendedPanelsHost.dp.
private class SixGridCellDpRef(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        NotificationPopupExtendedPanelsHost::class.java,
        "dp",
        "dp(I)I",
        0,
    ),
    Function1<Int, Int> {
    override fun invoke(value: Int): Int =
        (receiver as NotificationPopupExtendedPanelsHost).dp(value)
}
