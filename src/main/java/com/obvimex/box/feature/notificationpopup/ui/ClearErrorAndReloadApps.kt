/*
 * Resets the recorded load error to null before reloading, so a stale error is not left showing
 * while the new load runs.
 */
package com.obvimex.box.feature.notificationpopup.ui

import android.content.Context
import androidx.compose.runtime.MutableState

private suspend fun clearErrorAndReloadApps(
    isLoadingApps: MutableState<Boolean>,
    context: Context,
    installedApps: MutableState<List<InstalledAppUi>>,
    appListLoadError: MutableState<String?>,
) {
    appListLoadError.value = null
    reloadInstalledApps(
        isLoadingApps,
        context,
        installedApps,
        appListLoadError,
    )
}
