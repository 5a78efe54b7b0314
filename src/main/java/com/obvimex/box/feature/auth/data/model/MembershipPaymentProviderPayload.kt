/*
 * Groups provider-specific payment fields, all nullable and defaulting to null, so an order
 * carries only what its channel supplies.
 */
package com.obvimex.box.feature.auth.data.model

data class MembershipPaymentProviderPayload(
    val channel: String? = null,
    val gateway: String? = null,
    val orderString: String? = null,
    val prepayId: String? = null,
    val appPayPayload: MembershipWechatAppPayPayload? = null
)
