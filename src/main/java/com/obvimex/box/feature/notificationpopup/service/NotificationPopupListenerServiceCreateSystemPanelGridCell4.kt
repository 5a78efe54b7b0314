/*
 * Wraps dp(Int) of a bound NotificationPopupListenerService as an (Int) -> Int that forwards on
 * each call.
 */
package com.obvimex.box.feature.notificationpopup.service

internal class NotificationPopupListenerServiceCreateSystemPanelGridCell4(receiver: Any) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, NotificationPopupListenerService::class.java, "dp", "dp(I)I", 0), (Int) -> Int {
    override fun invoke(p1: Int): Int = (receiver as NotificationPopupListenerService).dp(p1)
}
