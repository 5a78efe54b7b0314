/*
 * Unregisters a preference change listener through the manager when the owning effect is disposed.
 * The listener must be the same instance that was registered earlier.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import com.obvimex.box.core.common.SharedPreferencesManager

/**
 * Preference 监听清理
 * 这里提供一个 [DisposableEffectResult] 实现，保证监听在离开组合时被取消。
 */
internal class PreferenceListenerDisposable(
    private val preferencesManager: SharedPreferencesManager,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        preferencesManager.unregisterChangeListener(listener)
    }
}
