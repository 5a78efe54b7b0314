/*
 * Pushes the telemetry upload switch to the remote profile and reports progress and result through
 * the account panel message. A successful update replaces the in-memory and persisted session with
 * the server's copy, records a usage event, and then shows a confirmation. Failure is handled as
 * in refreshAccountSession: the gateway message is shown, and if login is required, the persisted
 * session is dropped and logout is requested.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.MutableState
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.telemetry.AppUsageLogger
import com.obvimex.box.feature.auth.data.model.AuthSession
import com.obvimex.box.feature.auth.data.remote.AuthGatewayResult
import com.obvimex.box.feature.auth.data.remote.AuthRemoteDataSource

/** 同步上传设置开关到远端。 */
internal suspend fun updateTelemetryToggle(
    authRemoteDataSource: AuthRemoteDataSource,
    session: AuthSession,
    enabled: Boolean,
    sharedPreferencesManager: SharedPreferencesManager,
    appUsageLogger: AppUsageLogger,
    onLogoutRequested: () -> Unit,
    accountPanelMessageState: MutableState<String>,
    currentSessionState: MutableState<AuthSession?>,
) {
    accountPanelMessageState.value = "正在更新上传设置..."
    when (
        val result = authRemoteDataSource.updateProfile(
            session = session,
            telemetryUploadEnabled = enabled,
        )
    ) {
        is AuthGatewayResult.Success -> {
            currentSessionState.value = result.session
            sharedPreferencesManager.setAuthSession(result.session)
            // Recorded only after success, with the flag turned into text; for example, enabled
            // true gives the payload entry enabled to "true".
            appUsageLogger.record(
                eventName = "telemetry_toggle",
                payload = mapOf("enabled" to enabled.toString()),
            )
            accountPanelMessageState.value = "上传设置已更新"
        }

        is AuthGatewayResult.Failure -> {
            // On failure, the session state is not touched, so anything that reads the flag from
            // it keeps the old value.
            accountPanelMessageState.value = result.message
            if (result.requiresLogin) {
                sharedPreferencesManager.setAuthSession(null)
                onLogoutRequested()
            }
        }
    }
}
