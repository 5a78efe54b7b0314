/*
 * Sets the load error back to null and then starts a fresh reload, keeping an old failure from
 * lingering during the new load.
 */
package com.obvimex.box.feature.notificationpopup.ui

import android.content.Context
import androidx.compose.runtime.MutableState

private suspend fun clearErrorAndReloadAppsAfterStep55(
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
