/*
 * Builds the detail page for one toolbox tool. ToolFeaturePage feeds the feature's title and
 * subtitle into FeaturePage and passes ToolSection as the content. FeaturePage is a scrollable
 * column with a back button, a title and an optional subtitle above that content. ToolSection maps
 * each ToolboxFeature entry to the composable holding that tool's own settings, so the page frame
 * stays the same for every tool.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obvimex.box.feature.binaural.IcyBinauralConfigSection
import com.obvimex.box.feature.livephoto.LivePhotoConfigSection
import com.obvimex.box.feature.multiaudio.IcyMultiAudioConfigSection
import com.obvimex.box.feature.remote.IcyRemoteConfigSection
import com.obvimex.box.feature.speaker.IcySpeakerConfigSection
import com.obvimex.box.feature.nfc.ui.NfcPopupConfigSection
import com.obvimex.box.feature.nfc.ui.NfcWallpaperConfigSection
import com.obvimex.box.feature.bluetooth.ui.BluetoothPopupConfigSection

/**
 * 工具详情页：返回按钮、工具标题和说明，下面是该工具自己的配置区。
 * 返回键由 MainScreen 处理，配置区自己的 BackHandler 优先。
 */
@Composable
internal fun ToolFeaturePage(
    feature: ToolboxFeature,
    onBack: () -> Unit,
) = FeaturePage(feature.title, feature.subtitle, onBack) { ToolSection(feature) }

/**
 * 详情页框架：返回按钮、标题、可选的说明，下面是页面内容；工具页和通知弹窗设置页共用。
 */
@Composable
internal fun FeaturePage(
    title: String,
    subtitle: String?,
    onBack: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The whole page scrolls as one column, so a section placed inside must not use its own lazy
    // vertical list. Such a list would get unbounded height here, which Compose rejects.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The arrow calls onBack directly, so it does not pass through any BackHandler that a
            // section registers.
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
            }
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        // A null subtitle drops the line entirely. An empty string would still take a row plus a
        // 12 dp gap.
        subtitle?.let { Text(it, color = AppSecondaryTextColor, style = MaterialTheme.typography.bodyMedium) }
        // The content sits in the same column, so the 12 dp spacing applies between every
        // top-level element the section emits, not just once above it.
        content()
    }
}

/**
 * 每个工具一行：工具的配置区写好后在这里加上它的那一行。
 */
@Composable
internal fun ToolSection(feature: ToolboxFeature) {
    // Each ToolboxFeature entry has one branch here, and a new entry needs its own branch pointing
    // at its settings composable.
    when (feature) {
        ToolboxFeature.WEATHER_WALLPAPER -> WeatherWallpaperToolSection()
        ToolboxFeature.NFC_WALLPAPER -> NfcWallpaperConfigSection()
        ToolboxFeature.LIVE_PHOTO_CONVERTER -> LivePhotoConfigSection()
        ToolboxFeature.SPEAKER_AMPLIFIER -> IcySpeakerConfigSection()
        ToolboxFeature.MULTI_AUDIO_CAST -> IcyMultiAudioConfigSection()
        ToolboxFeature.HAPTIC_TESTER -> HapticTesterConfigSection()
        ToolboxFeature.COMPASS -> CompassConfigSection()
        ToolboxFeature.REMOTE -> IcyRemoteConfigSection()
        ToolboxFeature.AUDIO_TUNER -> AudioTunerConfigSection()
        ToolboxFeature.HAPTIC_BLOCK -> HapticBlockConfigSection()
        ToolboxFeature.PHOTO_WATERMARK -> PhotoWatermarkConfigSection()
        ToolboxFeature.COLOR_PICKER -> ColorPickerConfigSection()
        ToolboxFeature.MUSIC_PAD -> MusicPadConfigSection()
        ToolboxFeature.BINAURAL_AUDIO -> IcyBinauralConfigSection()
        ToolboxFeature.DEVICE_INFO -> DeviceInfoConfigSection()
        ToolboxFeature.BATTERY -> BatteryConfigSection()
        ToolboxFeature.FRAMED_SCREENSHOT -> FramedScreenshotConfigSection()
        ToolboxFeature.STATUS_BOARD -> StatusBoardConfigSection()
        ToolboxFeature.AD_BLOCKER -> AdBlockerConfigSection()
        ToolboxFeature.CLIPBOARD -> ClipboardConfigSection()
        ToolboxFeature.ICON_BEAUTY -> IconBeautyConfigSection()
        ToolboxFeature.SPEED_TEST -> SpeedTestConfigSection()
        ToolboxFeature.SELF_NOTIFY -> SelfNotifyConfigSection()
        ToolboxFeature.GALLERY -> GalleryConfigSection()
        ToolboxFeature.NFC_POPUP -> NfcPopupConfigSection()
        ToolboxFeature.BLUETOOTH_POPUP -> BluetoothPopupConfigSection()
    }
}
