/*
 * Pairs a payment provider with an optional plan, null by default.
 */
package com.obvimex.box.feature.auth.data.remote

internal data class CreatePaymentOrderRequest(
    val provider: String,
    val plan: String? = null
)
