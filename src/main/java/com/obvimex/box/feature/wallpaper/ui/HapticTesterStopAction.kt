/*
 * Callback that stops the haptic tester and then writes a fixed status message, which is set only
 * after IcyHapticTester.stop returns.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.obvimex.box.feature.haptictester.IcyHapticTester

internal class HapticTesterStopAction(
    private val context: Context,
    private val statusMessageState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        IcyHapticTester.stop(context)
        setHapticStatusMessage(statusMessageState, "已停止震感")
    }
}
