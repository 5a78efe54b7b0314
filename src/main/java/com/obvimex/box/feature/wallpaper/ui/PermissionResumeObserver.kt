/*
 * Re-reads permission status each time the lifecycle owner resumes, so changes made while the
 * screen was away are picked up on return.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class PermissionResumeObserver(
    private val context: Context,
    private val permissionState: MutableState<PermissionCenterState>,
) : LifecycleEventObserver {
    override fun onStateChanged(
        source: LifecycleOwner,
        event: Lifecycle.Event,
    ) {
        // Other events are ignored. A lifecycle that is already resumed replays ON_RESUME when the
        // observer is added, which also triggers a refresh.
        if (event == Lifecycle.Event.ON_RESUME) {
            refreshPermissionState(context, permissionState)
        }
    }
}
