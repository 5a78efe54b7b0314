/*
 * Replaces the membership message with a fixed notice that online payment is unavailable in this
 * version and asks the user to contact an administrator.
 */
package com.obvimex.box.feature.auth.ui

import android.app.Activity
import android.content.Context

import androidx.compose.runtime.MutableState

internal fun showMembershipUnavailable(
    activity: Activity,
    latestPaymentProviderState: MutableState<String?>,
    latestAlipayOrderStringState: MutableState<String?>,
    latestPaymentUrlState: MutableState<String?>,
    context: Context,
    membershipMessageState: MutableState<String?>
) {
    membershipMessageState.value = "当前版本暂不开放在线支付，请联系管理员开通会员。"
}
