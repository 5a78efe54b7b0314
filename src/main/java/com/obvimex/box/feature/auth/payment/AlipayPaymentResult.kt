/*
 * Holds a payment outcome as a status string plus optional memo and result text.
 */
package com.obvimex.box.feature.auth.payment

data class AlipayPaymentResult(
    val resultStatus: String,
    val memo: String? = null,
    val result: String? = null,
)
