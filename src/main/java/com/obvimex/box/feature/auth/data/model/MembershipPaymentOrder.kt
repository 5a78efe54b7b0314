/*
 * Describes one membership payment order, linking a provider and plan to its status, amount in
 * cents and timestamps, with provider-specific data nested in an optional payload.
 */
package com.obvimex.box.feature.auth.data.model

data class MembershipPaymentOrder(
    val id: String,
    val provider: MembershipPaymentProvider,
    val plan: MembershipPurchasePlan = MembershipPurchasePlan.FULL_MEMBER,
    val status: String,
    val amountCents: Int,
    val createdAtEpochMillis: Long,
    val paidAtEpochMillis: Long? = null,
    val paymentUrl: String? = null,
    val providerPayload: MembershipPaymentProviderPayload? = null,
    val message: String? = null
) {
    /**
     * Yields the payload's order string only for an Alipay order whose string is not blank; a
     * WeChat order, a missing payload or a blank string gives null.
     */
    val alipayOrderString: String?
        get() = providerPayload?.orderString?.takeIf {
            provider == MembershipPaymentProvider.ALIPAY && it.isNotBlank()
        }
}
