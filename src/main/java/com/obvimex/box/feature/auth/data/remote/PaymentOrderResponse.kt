/*
 * Describes one payment order, with its amount in cents and its times in epoch milliseconds.
 */
package com.obvimex.box.feature.auth.data.remote

import com.obvimex.box.feature.auth.data.model.MembershipPaymentProviderPayload

/**
 * Only id, provider, status, amountCents and createdAtEpochMillis lack defaults; the rest fall
 * back to null when omitted.
 */
internal data class PaymentOrderResponse(
    val id: String,
    val provider: String,
    val plan: String? = null,
    val status: String,
    val amountCents: Int,
    val createdAtEpochMillis: Long,
    val paidAtEpochMillis: Long? = null,
    val paymentUrl: String? = null,
    val providerPayload: MembershipPaymentProviderPayload? = null,
    val message: String? = null,
    val user: AuthUserPayload? = null
)
