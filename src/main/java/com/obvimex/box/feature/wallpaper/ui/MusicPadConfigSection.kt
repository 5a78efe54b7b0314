package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.controlpanel.IcyBoxControlPanelRegistrar
import com.obvimex.box.core.controlpanel.MusicPadTonePlayer
import com.obvimex.box.core.ui.component.SectionHeader
import com.obvimex.box.core.ui.component.SettingSwitch

private val MusicPadZones = listOf("high" to "高音", "mid" to "中音", "low" to "低音")

/**
 * 乐盘页：高 / 中 / 低音各 7 个音（1–7，C 大调），点按即弹；开关控制控制面板上的乐盘。
 */
@Composable
internal fun MusicPadConfigSection() {
    val context = LocalContext.current
    val prefs = remember { SharedPreferencesManager.getInstance(context) }
    val panelVisible = remember { mutableStateOf(prefs.isMusicPadPanelVisible()) }

    // Synthesises the 21 samples in the background, so the first tap already sounds.
    LaunchedEffect(Unit) { MusicPadTonePlayer.prepare(context) }

    MusicPadZones.forEach { (zone, label) ->
        SectionHeader(label)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.fillMaxWidth()) {
            (1..7).forEach { note ->
                Button(onClick = { MusicPadTonePlayer.play(context, "${zone}_$note") }, modifier = Modifier.weight(1f)) {
                    Text(note.toString())
                }
            }
        }
    }
    SettingSwitch("在控制面板显示乐盘", panelVisible.value) { visible ->
        panelVisible.value = visible
        prefs.setMusicPadPanelVisible(visible)
        IcyBoxControlPanelRegistrar.registerOrUpdateFeaturePanel(context, ToolboxFeature.MUSIC_PAD.id)
    }
}
