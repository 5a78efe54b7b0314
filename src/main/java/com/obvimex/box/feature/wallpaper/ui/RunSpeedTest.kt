/*
 * Runs a full speed test on the IO dispatcher, then publishes the result, clears the running flag,
 * reloads the history and updates the speed-test control panel entry, in that order.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obvimex.box.core.controlpanel.IcyBoxControlPanelRegistrar
import com.obvimex.box.feature.speedtest.IcySpeedTestResult
import com.obvimex.box.feature.speedtest.IcySpeedTester
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runSpeedTest(
    context: Context,
    result: MutableState<IcySpeedTestResult?>,
    running: MutableState<Boolean>,
    history: MutableState<List<IcySpeedTestResult>>,
) {
    // withContext suspends the caller until the test finishes, so the later steps run back on the
    // caller's dispatcher.
    result.value = withContext(Dispatchers.IO) {
        IcySpeedTester.runFullTest(context)
    }
    // Reached only when runFullTest returns normally, because an exception would propagate before
    // this line.
    running.value = false
    // The new result is already assigned, so the refresh receives it.
    refreshSpeedTestHistory(context, history, result)
    IcyBoxControlPanelRegistrar.registerOrUpdateFeaturePanel(
        context,
        ToolboxFeature.SPEED_TEST.id,
    )
}
