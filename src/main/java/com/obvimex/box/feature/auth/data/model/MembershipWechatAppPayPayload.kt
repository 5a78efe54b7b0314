package com.obvimex.box.feature.auth.data.model

/**
 * WeChat app-pay parameters as the server sends them for a WECHAT order. Every field is nullable;
 * no WeChat SDK is bundled, so nothing hands them on yet.
 */
data class MembershipWechatAppPayPayload(
    val appId: String? = null,
    val partnerId: String? = null,
    val prepayId: String? = null,
    val packageValue: String? = null,
    val nonceStr: String? = null,
    val timeStamp: String? = null,
    val sign: String? = null
)
