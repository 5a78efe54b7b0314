/*
 * Reacts to the screen's lifecycle so that each resume re-reads permission and popup state through
 * refreshPermissions and, when needed, reloads the installed app list. All results are written
 * into Compose MutableState holders passed in by the caller, so the UI recomposes when any of them
 * changes.
 */
package com.obvimex.box.feature.notificationpopup.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class AppsRefreshObserver(
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val permissionState: MutableState<NotificationPopupPermissionState?>,
    private val popupEnabled: MutableState<Boolean>,
    private val refreshToken: MutableIntState,
    private val installedApps: MutableState<List<InstalledAppUi>>,
    private val appListLoadError: MutableState<String?>,
    private val isLoadingApps: MutableState<Boolean>,
) : LifecycleEventObserver {
    override fun onStateChanged(
        owner: LifecycleOwner,
        event: Lifecycle.Event,
    ) {
        // Only ON_RESUME does any work, and the permission refresh always runs before the reload
        // decision.
        if (event == Lifecycle.Event.ON_RESUME) {
            refreshPermissions(
                context,
                permissionState,
                popupEnabled,
                refreshToken,
            )
            // Reload the app list when it was never loaded or the last load failed
            if (
                installedApps.value.isEmpty() ||
                appListLoadError.value != null
            ) {
                // The reload is suspending work, so it is launched in the supplied scope instead
                // of running inside the lifecycle callback; a loaded, error-free list is not
                // reloaded on later resumes.
                coroutineScope.launch {
                    reloadInstalledApps(
                        isLoadingApps,
                        context,
                        installedApps,
                        appListLoadError,
                    )
                }
            }
        }
    }
}
