/*
 * Asks the remote source for the newest release and writes a user-facing status line into the
 * given state.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.MutableState
import com.obvimex.box.feature.auth.data.remote.AuthRemoteDataSource

/** 拉取最新版本并更新版本提示文案。 */
internal suspend fun checkLatestVersion(
    authRemoteDataSource: AuthRemoteDataSource,
    versionStatusState: MutableState<String>,
) {
    authRemoteDataSource.fetchLatestAppRelease()
        .onSuccess { release ->
            versionStatusState.value =
                "检测到最新版本 ${release.versionName}（${release.versionCode}）"
        }
        .onFailure {
            // Every failure collapses into one fixed retry message, and the error itself is
            // discarded.
            versionStatusState.value = "暂时无法连接版本接口，请稍后再试。"
        }
}
