/*
 * Catalogs each toolbox tool as an enum constant that carries a string id, a display title and
 * subtitle, and a Material icon. Titles and subtitles are hardcoded literals, so any change to
 * their wording is made on the constant itself. Callers turn an id back into a constant through
 * fromId, which walks entries in declaration order and returns null rather than throwing when
 * nothing matches. Every id currently spells the same text as its constant's name, yet lookups
 * compare only against the id field.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.BrandingWatermark
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.ColorLens
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.MovieCreation
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material.icons.filled.Nfc
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.SettingsRemote
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Each id must be unique, since fromId returns the first entry whose id matches and a later
 * constant with the same id could never be found; icons, by contrast, repeat across entries.
 */
internal enum class ToolboxFeature(
    val id: String,
    val title: String,
    val subtitle: String,
    val icon: ImageVector
) {
    /**
     * Declaration order here sets each ordinal and the sequence that entries yields, so inserting
     * or moving a constant shifts the ordinals of everything after it.
     */
    WEATHER_WALLPAPER(
        id = "WEATHER_WALLPAPER",
        title = "冰云实况天气壁纸",
        subtitle = "根据时间与天气自动切换动态壁纸",
        icon = Icons.Default.Cloud
    ),
    NFC_WALLPAPER(
        id = "NFC_WALLPAPER",
        title = "冰云NFC壁纸",
        subtitle = "刷 NFC 标签自动切换壁纸",
        icon = Icons.Default.Wallpaper
    ),
    NFC_POPUP(
        id = "NFC_POPUP",
        title = "冰云NFC弹窗",
        subtitle = "刷 NFC 标签显示浮窗并可切换壁纸",
        icon = Icons.Default.Nfc
    ),
    BLUETOOTH_POPUP(
        id = "BLUETOOTH_POPUP",
        title = "冰云蓝牙弹窗",
        subtitle = "蓝牙设备连接时显示联动弹窗",
        icon = Icons.Default.Bluetooth
    ),
    BATTERY(
        id = "BATTERY",
        title = "冰云Battery",
        subtitle = "实时电量、功率、电压、电流与速率折线图",
        icon = Icons.Default.BatteryChargingFull
    ),
    FRAMED_SCREENSHOT(
        id = "FRAMED_SCREENSHOT",
        title = "冰云带框截图",
        subtitle = "导入手机边框，截图后自动生成带框图",
        icon = Icons.Default.PhotoCamera
    ),
    PHOTO_WATERMARK(
        id = "PHOTO_WATERMARK",
        title = "冰云照片水印",
        subtitle = "给照片添加自定义个性文字水印并导出",
        icon = Icons.AutoMirrored.Filled.BrandingWatermark
    ),
    COLOR_PICKER(
        id = "COLOR_PICKER",
        title = "冰云取色器",
        subtitle = "调用摄像头获取当前环境色块，给出色值和美化色",
        icon = Icons.Default.ColorLens
    ),
    LIVE_PHOTO_CONVERTER(
        id = "LIVE_PHOTO_CONVERTER",
        title = "冰云实况转换",
        subtitle = "将视频导出为 Google 相机风格实况照片",
        icon = Icons.Default.MovieCreation
    ),
    MUSIC_PAD(
        id = "MUSIC_PAD",
        title = "冰云乐盘",
        subtitle = "SDK 面板显示三排 1-7 标准音符，音量一致，仅音调不同",
        icon = Icons.Default.LibraryMusic
    ),
    BINAURAL_AUDIO(
        id = "BINAURAL_AUDIO",
        title = "冰云双耳听",
        subtitle = "左右耳独立播放音频，并从音频或视频生成双声道文件",
        icon = Icons.Default.Headphones
    ),
    SPEAKER_AMPLIFIER(
        id = "SPEAKER_AMPLIFIER",
        title = "冰云扬声器",
        subtitle = "将麦克风声音低延迟放大并同步输出到扬声器",
        icon = Icons.AutoMirrored.Filled.VolumeUp
    ),
    MULTI_AUDIO_CAST(
        id = "MULTI_AUDIO_CAST",
        title = "冰云分音播",
        subtitle = "把允许捕获的手机声音同步分发到多个输出设备",
        icon = Icons.Default.GraphicEq
    ),
    /**
     * Uses the same GraphicEq icon as MULTI_AUDIO_CAST, so code that must tell these two apart has
     * to compare the id or the constant, not the icon.
     */
    AUDIO_TUNER(
        id = "AUDIO_TUNER",
        title = "冰云调音器",
        subtitle = "调节手机不同频段的声音输出强度",
        icon = Icons.Default.GraphicEq
    ),
    REMOTE(
        id = "REMOTE",
        title = "冰云遥控器",
        subtitle = "选择空调和电视品牌型号，通过手机红外遥控",
        icon = Icons.Default.SettingsRemote
    ),
    HAPTIC_BLOCK(
        id = "HAPTIC_BLOCK",
        title = "冰云震感块",
        subtitle = "连接 icytouch 外置震感设备，发送点击、冲击和连发震感",
        icon = Icons.Default.Vibration
    ),
    /**
     * Shares the Vibration icon with HAPTIC_BLOCK, the other repeated icon pair.
     */
    HAPTIC_TESTER(
        id = "HAPTIC_TESTER",
        title = "冰云震感测试器",
        subtitle = "用不同功率和波形驱动本机马达，测试震感质感",
        icon = Icons.Default.Vibration
    ),
    STATUS_BOARD(
        id = "STATUS_BOARD",
        title = "冰云状态板",
        subtitle = "监控 CPU/GPU 频率、内存占用、主板温度和电池温度",
        icon = Icons.Default.Memory
    ),
    DEVICE_INFO(
        id = "DEVICE_INFO",
        title = "冰云设备信息",
        subtitle = "读取机型、系统、芯片、内存、存储和屏幕/电池等配件厂商",
        icon = Icons.Default.Info
    ),
    AD_BLOCKER(
        id = "AD_BLOCKER",
        title = "冰云广告拦截器",
        subtitle = "记录当前前台 App 网络域名活动，并禁用广告链接",
        icon = Icons.Default.Block
    ),
    ICON_BEAUTY(
        id = "ICON_BEAUTY",
        title = "冰云图标美化",
        subtitle = "可使用图标包或导入图片，单独替换指定 App 图标",
        icon = Icons.Default.AutoAwesome
    ),
    SPEED_TEST(
        id = "SPEED_TEST",
        title = "冰云测速器",
        subtitle = "测试当前网络延迟、下行和上行速度",
        icon = Icons.Default.NetworkCheck
    ),
    SELF_NOTIFY(
        id = "SELF_NOTIFY",
        title = "冰云对己通知",
        subtitle = "预设提醒内容，瞬时通知提醒并震动",
        icon = Icons.Default.NotificationsActive
    ),
    COMPASS(
        id = "COMPASS",
        title = "冰云指南针",
        subtitle = "指南针方向和水平仪角度检测",
        icon = Icons.Default.Explore
    ),
    CLIPBOARD(
        id = "CLIPBOARD",
        title = "冰云剪切板",
        subtitle = "自动记忆复制内容，SDK 面板内可复制、删除",
        icon = Icons.Default.ContentPaste
    ),
    /**
     * The semicolon after this last constant is required because the enum body goes on to declare
     * a companion object.
     */
    GALLERY(
        id = "GALLERY",
        title = "冰云相册",
        subtitle = "选择照片并设置范围，在 SDK 面板中展示",
        icon = Icons.Default.PhotoLibrary
    );

    /**
     * The lookup sits in the companion, so it is called as ToolboxFeature.fromId without needing
     * an instance.
     */
    companion object {
        /**
         * This is a case-sensitive exact match. For example, fromId("COMPASS") gives COMPASS,
         * while fromId("compass") and fromId(null) give null, since no entry's id is null. Unlike
         * valueOf, an unknown id yields null instead of an IllegalArgumentException, and the
         * search is linear over the 26 entries.
         */
        fun fromId(id: String?): ToolboxFeature? = entries.firstOrNull { it.id == id }
    }
}
