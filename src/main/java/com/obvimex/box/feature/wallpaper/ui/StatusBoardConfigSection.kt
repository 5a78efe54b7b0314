/*
 * Shows a live device status board and a switch for the control panel's board. A loop reads a
 * fresh IcyStatusBoardSnapshot every second into shared state, and the cards render whatever that
 * state holds. The switch saves its choice before syncing the panel refresher and updating the
 * registered panel.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.platform.LocalContext

import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.controlpanel.IcyBoxControlPanelRegistrar
import com.obvimex.box.core.ui.component.AppFilledButton
import com.obvimex.box.core.ui.component.InfoCard
import com.obvimex.box.core.ui.component.SettingSwitch
import com.obvimex.box.feature.statusboard.IcyStatusBoard
import com.obvimex.box.feature.statusboard.IcyStatusBoardPanelRefresher
import com.obvimex.box.feature.statusboard.IcyStatusBoardSnapshot

import kotlinx.coroutines.delay

/**
 * 状态看板页：CPU / GPU 频率、内存、主板与电池温度，每秒刷新；开关控制控制面板上的实时看板。
 */
@Composable
internal fun StatusBoardConfigSection() {
    val context = LocalContext.current
    val prefs = remember { SharedPreferencesManager.getInstance(context) }
    // Null until the first read, so only the button and the switch show on the very first frame.
    val snapshot = remember { mutableStateOf<IcyStatusBoardSnapshot?>(null) }
    val panelVisible = remember { mutableStateOf(prefs.isStatusBoardPanelVisible()) }

    // Refreshes once a second while the page is shown, the same rate as the panel.
    LaunchedEffect(Unit) {
        // The loop ends when the section leaves composition, since LaunchedEffect cancels its
        // coroutine, at the latest during the delay.
        while (true) {
            refreshStatusBoard(context, snapshot)
            delay(1000L)
        }
    }

    snapshot.value?.let { board ->
        InfoCard("CPU 频率", board.cpuFrequencyText)
        InfoCard("GPU 频率", board.gpuFrequencyText)
        InfoCard("内存", "${board.memoryText}（${board.memoryUsedPercent}%）")
        // The percentage is scaled to the 0 to 1 range the indicator expects, e.g. 63 becomes
        // 0.63.
        LinearProgressIndicator(progress = { board.memoryUsedPercent / 100f }, modifier = Modifier.fillMaxWidth())
        InfoCard("主板温度", board.boardTemperatureText)
        InfoCard("电池温度", board.batteryTemperatureText)
    }
    AppFilledButton("刷新", StatusBoardRefresh(context, snapshot))
    SettingSwitch("控制面板实时看板", panelVisible.value) { visible ->
        panelVisible.value = visible
        // Saved before the refresher sync and the panel update run, so the stored setting already
        // holds the new choice when they are called.
        prefs.setStatusBoardPanelVisible(visible)
        // Starts the once-a-second panel refresh, or stops it when the panel is hidden.
        IcyStatusBoardPanelRefresher.sync(context)
        IcyBoxControlPanelRegistrar.registerOrUpdateFeaturePanel(context, ToolboxFeature.STATUS_BOARD.id)
    }
}

/**
 * Replaces the whole snapshot, so each read recomposes every card at once.
 */
internal fun refreshStatusBoard(context: Context, snapshot: MutableState<IcyStatusBoardSnapshot?>) {
    snapshot.value = IcyStatusBoard.readSnapshot(context)
}
