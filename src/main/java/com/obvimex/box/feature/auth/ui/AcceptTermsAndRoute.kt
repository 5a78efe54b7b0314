/*
 * Sends a profile update with agreedToTerms set for a signed-in session and then acts on the
 * gateway result. On success it logs a usage event and passes the session returned by the server,
 * not the one passed in, to routeAuthenticatedSession along with the preferences, context,
 * pending-payment and stage holders. On failure the message is shown, and only a failure flagged
 * as requiring login goes on to resetToAuthStage. The in-progress flag is cleared last in both
 * cases.
 */
package com.obvimex.box.feature.auth.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.telemetry.AppUsageLogger
import com.obvimex.box.feature.auth.data.model.AuthSession
import com.obvimex.box.feature.auth.data.remote.AuthGatewayResult
import com.obvimex.box.feature.auth.data.remote.AuthRemoteDataSource

/**
 * Each outcome is written into the MutableState holders in place, and the function suspends on the
 * network call.
 */
internal suspend fun acceptTermsAndRoute(
    authRemoteDataSource: AuthRemoteDataSource,
    session: AuthSession,
    usageLogger: AppUsageLogger,
    preferencesManager: SharedPreferencesManager,
    context: Context,
    currentSessionState: MutableState<AuthSession?>,
    latestOrderIdState: MutableState<String?>,
    latestPaymentProviderState: MutableState<String?>,
    latestPaymentUrlState: MutableState<String?>,
    latestAlipayOrderStringState: MutableState<String?>,
    stageState: MutableState<LaunchStage>,
    authMessageState: MutableState<String?>,
    passwordState: MutableState<String>,
    confirmPasswordState: MutableState<String>,
    membershipMessageState: MutableState<String?>,
    isUpdatingTermsState: MutableState<Boolean>
) {
    when (val result = authRemoteDataSource.updateProfile(
        session = session,
        agreedToTerms = true
    )) {
        is AuthGatewayResult.Success -> {
            // The event is recorded only on success and before routing, so a failed update logs
            // nothing.
            usageLogger.record(eventName = "terms_accepted")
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
        is AuthGatewayResult.Failure -> {
            // This is set before the login check, so a failure that does not require login leaves
            // the user on the current stage with this message.
            authMessageState.value = result.message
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
    // The flag is cleared after either branch, including after routing or reset, so the busy state
    // ends once the outcome is applied.
    isUpdatingTermsState.value = false
}
