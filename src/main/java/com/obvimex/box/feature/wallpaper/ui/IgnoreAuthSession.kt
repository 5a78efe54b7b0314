/*
 * Supplies a session callback that discards the session, for callers needing no reaction.
 */
package com.obvimex.box.feature.wallpaper.ui

import com.obvimex.box.feature.auth.data.model.AuthSession

internal object IgnoreAuthSession : (AuthSession) -> Unit {
    override fun invoke(session: AuthSession) {
        // 默认情况下什么都不需要做。
    }
}
