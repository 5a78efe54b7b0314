/*
 * Returned from a DisposableEffect so that leaving composition detaches the observer from the
 * owner's lifecycle. It must receive the same owner and observer that were used at registration.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * [DisposableEffect] 的清理体，简单包装监听移除逻辑。
 */
internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
