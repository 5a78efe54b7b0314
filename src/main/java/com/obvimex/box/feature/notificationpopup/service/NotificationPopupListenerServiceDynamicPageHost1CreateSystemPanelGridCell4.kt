/*
 * Wraps dp(Int) of a bound NotificationPopupListenerServiceDynamicPageHost1 as an (Int) -> Int
 * that forwards on each call.
 */
package com.obvimex.box.feature.notificationpopup.service

internal class NotificationPopupListenerServiceDynamicPageHost1CreateSystemPanelGridCell4(receiver: Any) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, NotificationPopupListenerServiceDynamicPageHost1::class.java, "dp", "dp(I)I", 0), (Int) -> Int {
    override fun invoke(p1: Int): Int = (receiver as NotificationPopupListenerServiceDynamicPageHost1).dp(p1)
}
