/*
 * Acts as a DisposableEffect body whose only work is to return a HapticScanDisposable, which runs
 * when the effect leaves composition.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal object HapticBlockDisposeEffect : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        return HapticScanDisposable()
    }
}
