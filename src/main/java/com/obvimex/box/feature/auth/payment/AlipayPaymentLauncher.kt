/*
 * Answers every payment launch with a fixed DISABLED result whose memo is non-blank, and turns a
 * result into a status message.
 */
package com.obvimex.box.feature.auth.payment

import android.app.Activity

suspend fun launchAlipayPayment(
    activity: Activity,
    orderString: String,
): AlipayPaymentResult {
    activity to orderString
    return AlipayPaymentResult(
        resultStatus = "DISABLED",
        memo = "当前版本暂不开放支付宝 SDK 支付能力，请联系管理员开通会员后直接校验会员状态。",
    )
}

fun AlipayPaymentResult.toStatusMessage(): String {
    // Uses the memo unless it is null or blank; otherwise it falls back to a fixed notice.
    return memo?.takeIf { it.isNotBlank() } ?: "当前版本暂不开放在线支付。"
}
