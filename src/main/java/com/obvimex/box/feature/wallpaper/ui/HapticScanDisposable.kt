/*
 * Releases the haptic session's scan-only hold through IcyHapticDeviceSession.releaseScanOnly when
 * its DisposableEffect is disposed.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.DisposableEffectResult
import com.obvimex.box.feature.haptic.IcyHapticDeviceSession

class HapticScanDisposable : DisposableEffectResult {
    override fun dispose() {
        IcyHapticDeviceSession.releaseScanOnly()
    }
}
