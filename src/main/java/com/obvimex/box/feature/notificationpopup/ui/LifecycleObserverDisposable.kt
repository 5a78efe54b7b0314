/*
 * Serves as a DisposableEffect result that detaches the given observer from the owner's lifecycle
 * when the effect leaves composition or restarts.
 */
package com.obvimex.box.feature.notificationpopup.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
