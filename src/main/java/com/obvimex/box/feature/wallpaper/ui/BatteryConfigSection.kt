package com.obvimex.box.feature.wallpaper.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.controlpanel.IcyBoxControlPanelRegistrar
import com.obvimex.box.core.ui.component.InfoCard
import com.obvimex.box.core.ui.component.SectionHeader
import com.obvimex.box.core.ui.component.SettingSwitch
import com.obvimex.box.feature.battery.BatteryChartRenderer
import com.obvimex.box.feature.battery.BatteryPowerSample
import com.obvimex.box.feature.battery.BatteryRepository
import com.obvimex.box.feature.battery.BatterySnapshot
import com.obvimex.box.feature.battery.IcyBatteryPanelRefresher

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 电池页：电量、状态、电压、电流、功率，每 2 秒记录一次功率并画出功率曲线；
 * 两个开关控制控制面板上的电池状态卡片和功率曲线卡片。
 */
@Composable
internal fun BatteryConfigSection() {
    val context = LocalContext.current
    val prefs = remember { SharedPreferencesManager.getInstance(context) }
    val snapshot = remember { mutableStateOf<BatterySnapshot?>(null) }
    val history = remember { mutableStateOf(BatteryRepository.readHistory(context)) }
    val chart = remember { mutableStateOf<Bitmap?>(null) }
    val statusPanel = remember { mutableStateOf(prefs.isBatteryPanelVisible()) }
    val chartPanel = remember { mutableStateOf(prefs.getShowBatteryChartPanel()) }

    // Same 2 s rhythm as the panel refresher; every reading with a power value joins the history.
    LaunchedEffect(Unit) {
        while (true) {
            val (latest, samples) = withContext(Dispatchers.IO) { BatteryRepository.recordSnapshot(context) }
            snapshot.value = latest
            history.value = samples
            chart.value = withContext(Dispatchers.IO) { renderChartBitmap(context, samples) }
            delay(2000L)
        }
    }

    snapshot.value?.let { battery ->
        InfoCard("电量", "${battery.levelText} · ${battery.status}")
        InfoCard("电压 / 电流", "${battery.voltageText} · ${battery.currentText}")
        InfoCard("功率", battery.powerText)
    }
    SectionHeader("功率曲线（${history.value.size} 个采样）")
    // The chart is drawn in translucent white for the dark panel card, so it sits on a dark card here too.
    chart.value?.let { bitmap ->
        Image(
            bitmap.asImageBitmap(),
            contentDescription = "功率曲线",
            modifier = Modifier.fillMaxWidth().background(Color(0xFF1E1E1E), RoundedCornerShape(16.dp))
        )
    }
    SettingSwitch("控制面板显示电池状态", statusPanel.value) { visible ->
        statusPanel.value = visible
        prefs.setBatteryPanelVisible(visible)
        IcyBatteryPanelRefresher.sync(context)
        IcyBoxControlPanelRegistrar.registerOrUpdateFeaturePanel(context, ToolboxFeature.BATTERY.id)
    }
    SettingSwitch("控制面板显示功率曲线", chartPanel.value) { visible ->
        chartPanel.value = visible
        prefs.setShowBatteryChartPanel(visible)
        IcyBatteryPanelRefresher.sync(context)
        IcyBoxControlPanelRegistrar.registerOrUpdateFeaturePanel(context, ToolboxFeature.BATTERY.id)
    }
}

/** Draws the chart the panel shows (BatteryChartRenderer) and reads it back for the page. */
private fun renderChartBitmap(context: android.content.Context, samples: List<BatteryPowerSample>): Bitmap? {
    val uri = BatteryChartRenderer.renderChartUri(context, samples)
    return context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
}
