/*
 * Starts a membership purchase by asking the server to create an order for the chosen provider and
 * plan. On success the returned order fills the four pending-payment holders and a fixed notice
 * replaces the membership message. A usage event is then logged with the provider, order status
 * and plan, and the returned session is saved to both state and SharedPreferencesManager. On
 * failure the message is shown, and resetToAuthStage is called with all the auth and payment
 * holders only when the server requires a new login. The creating flag is cleared at the end.
 */
package com.obvimex.box.feature.auth.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.telemetry.AppUsageLogger
import com.obvimex.box.feature.auth.data.model.AuthSession
import com.obvimex.box.feature.auth.data.model.isMembershipActive
import com.obvimex.box.feature.auth.data.model.MembershipPaymentProvider
import com.obvimex.box.feature.auth.data.model.MembershipPurchasePlan
import com.obvimex.box.feature.auth.data.remote.AuthRemoteDataSource
import com.obvimex.box.feature.auth.data.remote.MembershipPaymentResult

internal suspend fun createMembershipPayment(
    provider: MembershipPaymentProvider,
    plan: MembershipPurchasePlan,
    session: AuthSession,
    authRemoteDataSource: AuthRemoteDataSource,
    latestOrderIdState: MutableState<String?>,
    latestPaymentProviderState: MutableState<String?>,
    latestPaymentUrlState: MutableState<String?>,
    latestAlipayOrderStringState: MutableState<String?>,
    membershipMessageState: MutableState<String?>,
    currentSessionState: MutableState<AuthSession?>,
    preferencesManager: SharedPreferencesManager,
    context: Context,
    passwordState: MutableState<String>,
    confirmPasswordState: MutableState<String>,
    authMessageState: MutableState<String?>,
    stageState: MutableState<LaunchStage>,
    usageLogger: AppUsageLogger,
    isCreatingPaymentState: MutableState<Boolean>
) {
    when (val result = authRemoteDataSource.createMembershipOrder(
        session = session,
        provider = provider,
        plan = plan
    )) {
        is MembershipPaymentResult.Success -> {
            // The order fields are filled before the session is updated; the check below clears
            // them once the membership is active.
            rememberPendingPayment(
                order = result.order,
                latestOrderIdState = latestOrderIdState,
                latestPaymentProviderState = latestPaymentProviderState,
                latestPaymentUrlState = latestPaymentUrlState,
                latestAlipayOrderStringState = latestAlipayOrderStringState
            )
            // The fixed notice is shown whatever status the order has, so the order's own message
            // is not used here, unlike in refreshMembershipPayment.
            membershipMessageState.value = "支付入口已预留，但当前版本暂不开放在线支付，请联系管理员开通会员后点击“直接校验会员状态”。"
            // Provider and plan are sent as their name values, while status is passed through as
            // the server returned it.
            usageLogger.record(
                eventName = "membership_order_created",
                payload = mapOf(
                    "provider" to provider.name,
                    "status" to result.order.status,
                    "plan" to plan.name
                )
            )
            // State and preferences are updated together so the stored session matches the one in
            // memory, and nothing is routed here, so the stage does not change on success.
            currentSessionState.value = result.session
            preferencesManager.setAuthSession(result.session)
            // The pending order is kept while the returned user's membership is inactive, and
            // cleared once it is active.
            if (result.session.user.isMembershipActive()) {
                clearPendingPayment(
                    latestOrderIdState = latestOrderIdState,
                    latestPaymentProviderState = latestPaymentProviderState,
                    latestPaymentUrlState = latestPaymentUrlState,
                    latestAlipayOrderStringState = latestAlipayOrderStringState
                )
            }
        }
        is MembershipPaymentResult.Failure -> {
            // Failures go to the membership message rather than the auth message, and
            // resetToAuthStage receives both holders when login is required.
            membershipMessageState.value = result.message
            if (result.requiresLogin) {
                resetToAuthStage(
                    message = result.message,
                    preferencesManager = preferencesManager,
                    context = context,
                    currentSessionState = currentSessionState,
                    passwordState = passwordState,
                    confirmPasswordState = confirmPasswordState,
                    latestOrderIdState = latestOrderIdState,
                    latestPaymentProviderState = latestPaymentProviderState,
                    latestPaymentUrlState = latestPaymentUrlState,
                    latestAlipayOrderStringState = latestAlipayOrderStringState,
                    membershipMessageState = membershipMessageState,
                    authMessageState = authMessageState,
                    stageState = stageState
                )
            }
        }
    }
    // The flag is cleared after either branch, so the busy state ends once a result has been
    // applied.
    isCreatingPaymentState.value = false
}
