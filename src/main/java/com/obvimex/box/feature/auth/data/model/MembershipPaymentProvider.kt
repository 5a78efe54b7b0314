/*
 * Lists the supported payment providers, each with a display label.
 */
package com.obvimex.box.feature.auth.data.model

enum class MembershipPaymentProvider(val displayName: String) {
    WECHAT("微信支付"),
    ALIPAY("支付宝支付");

}
