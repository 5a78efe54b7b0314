/*
 * Clears any earlier load error first, then reloads the installed apps, so only the outcome of
 * this new attempt can be shown.
 */
package com.obvimex.box.feature.notificationpopup.ui

import android.content.Context
import androidx.compose.runtime.MutableState

private suspend fun clearErrorAndReloadAppsAfterStep54(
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
