/*
 * Models a membership payment outcome: success brings a session and an order, failure a message.
 */
package com.obvimex.box.feature.auth.data.remote

import com.obvimex.box.feature.auth.data.model.AuthSession
import com.obvimex.box.feature.auth.data.model.MembershipPaymentOrder

sealed interface MembershipPaymentResult {
    data class Success(
        val session: AuthSession,
        val order: MembershipPaymentOrder
    ) : MembershipPaymentResult

    /**
     * Failure carries no session; requiresLogin defaults to false unless set.
     */
    data class Failure(
        val message: String,
        val requiresLogin: Boolean = false
    ) : MembershipPaymentResult
}
