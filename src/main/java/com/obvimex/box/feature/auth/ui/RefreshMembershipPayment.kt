/*
 * Asks the server for the current state of an existing membership order and applies it. On success
 * the refreshed order overwrites the pending-payment holders, and either its message or a text
 * from buildPaymentStatusText is shown. The returned session then goes to
 * routeAuthenticatedSession. A failure only sets the membership message and does not reset to the
 * auth stage.
 */
package com.obvimex.box.feature.auth.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.feature.auth.data.model.AuthSession
import com.obvimex.box.feature.auth.data.remote.AuthRemoteDataSource
import com.obvimex.box.feature.auth.data.remote.MembershipPaymentResult

internal suspend fun refreshMembershipPayment(
    orderId: String,
    session: AuthSession,
    authRemoteDataSource: AuthRemoteDataSource,
    latestOrderIdState: MutableState<String?>,
    latestPaymentProviderState: MutableState<String?>,
    latestPaymentUrlState: MutableState<String?>,
    latestAlipayOrderStringState: MutableState<String?>,
    membershipMessageState: MutableState<String?>,
    preferencesManager: SharedPreferencesManager,
    context: Context,
    currentSessionState: MutableState<AuthSession?>,
    stageState: MutableState<LaunchStage>
) {
    when (val result = authRemoteDataSource.refreshMembershipOrder(session = session, orderId = orderId)) {
        is MembershipPaymentResult.Success -> {
            // The holders are filled before routing, so routeAuthenticatedSession is handed
            // holders that already hold the refreshed order.
            rememberPendingPayment(
                order = result.order,
                latestOrderIdState = latestOrderIdState,
                latestPaymentProviderState = latestPaymentProviderState,
                latestPaymentUrlState = latestPaymentUrlState,
                latestAlipayOrderStringState = latestAlipayOrderStringState
            )
            // A non-null server message takes priority; for example, an order with a null message
            // falls back to buildPaymentStatusText applied to its status.
            membershipMessageState.value = result.order.message ?: buildPaymentStatusText(result.order.status)
            routeAuthenticatedSession(
                session = result.session,
                preferencesManager = preferencesManager,
                context = context,
                currentSessionState = currentSessionState,
                latestOrderIdState = latestOrderIdState,
                latestPaymentProviderState = latestPaymentProviderState,
                latestPaymentUrlState = latestPaymentUrlState,
                latestAlipayOrderStringState = latestAlipayOrderStringState,
                stageState = stageState
            )
        }
        is MembershipPaymentResult.Failure -> {
            membershipMessageState.value = result.message
        }
    }
}
