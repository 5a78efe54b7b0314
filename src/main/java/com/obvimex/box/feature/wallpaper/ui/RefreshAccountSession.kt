/*
 * Revalidates a stored session with the remote source and reports progress and outcome through the
 * account panel message. On success, the returned session replaces both the in-memory state and
 * the persisted copy before the membership check, so a lapsed member still keeps the fresh
 * session. On failure, the gateway's message is shown, and only a failure flagged as needing login
 * clears the persisted session and requests logout.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.MutableState
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.feature.auth.data.model.AuthSession
import com.obvimex.box.feature.auth.data.model.isMembershipActive
import com.obvimex.box.feature.auth.data.remote.AuthGatewayResult
import com.obvimex.box.feature.auth.data.remote.AuthRemoteDataSource

/** 重新校验会话并刷新账号抽屉中的资料。 */
internal suspend fun refreshAccountSession(
    authRemoteDataSource: AuthRemoteDataSource,
    session: AuthSession,
    sharedPreferencesManager: SharedPreferencesManager,
    onMembershipRequired: (AuthSession) -> Unit,
    onLogoutRequested: () -> Unit,
    accountPanelMessageState: MutableState<String>,
    currentSessionState: MutableState<AuthSession?>,
) {
    accountPanelMessageState.value = "正在刷新账号状态..."
    when (val result = authRemoteDataSource.validateSession(session)) {
        is AuthGatewayResult.Success -> {
            currentSessionState.value = result.session
            sharedPreferencesManager.setAuthSession(result.session)
            // Returning here leaves the progress text in place, and the membership callback
            // decides what comes next.
            if (!result.session.user.isMembershipActive()) {
                onMembershipRequired(result.session)
                return
            }
            accountPanelMessageState.value = "账号状态已刷新"
        }

        is AuthGatewayResult.Failure -> {
            accountPanelMessageState.value = result.message
            if (result.requiresLogin) {
                // Only the persisted copy is cleared here; the in-memory session state is left as
                // it was.
                sharedPreferencesManager.setAuthSession(null)
                onLogoutRequested()
            }
        }
    }
}
