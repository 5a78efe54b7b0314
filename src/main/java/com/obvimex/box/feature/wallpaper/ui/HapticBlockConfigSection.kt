package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.controlpanel.IcyBoxControlPanelRegistrar
import com.obvimex.box.core.ui.component.AppFilledButton
import com.obvimex.box.core.ui.component.InfoCard
import com.obvimex.box.feature.haptic.IcyHapticDeviceSession
import com.obvimex.box.feature.haptic.IcyHapticState

/**
 * 震感块页：扫描 icytouch 设备、连接（或连接上次的设备）、断开，连接后发送点击 / 左右冲击 / 连发 / 停止。
 * 离开页面时停止扫描，连接保持。
 */
@Composable
internal fun HapticBlockConfigSection() {
    val context = LocalContext.current
    val prefs = remember { SharedPreferencesManager.getInstance(context) }
    val state = IcyHapticDeviceSession.state.collectAsState()
    val lastDeviceAddress = remember { mutableStateOf(prefs.getHapticLastDeviceAddress()) }
    DisposableEffect(Unit, effect = HapticBlockDisposeEffect)

    val haptic = state.value
    InfoCard(haptic.connectedName ?: "icytouch 震感块", haptic.statusText)
    AppFilledButton(if (haptic.isScanning) "停止扫描" else "扫描设备", HapticScanToggleAction(context, state), Modifier.fillMaxWidth())
    haptic.devices.forEach { device ->
        AppFilledButton(
            "${device.name}  ${device.address}  ${device.rssi} dBm",
            HapticConnectDeviceAction(context, device, lastDeviceAddress),
            Modifier.fillMaxWidth(),
            !haptic.isConnecting,
        )
    }
    if (haptic.isConnected) {
        AppFilledButton("断开连接", HapticDisconnectAction(context), Modifier.fillMaxWidth())
    } else if (lastDeviceAddress.value.isNotBlank()) {
        AppFilledButton(
            "连接上次的设备 ${lastDeviceAddress.value}",
            HapticConnectLastAction(context, lastDeviceAddress),
            Modifier.fillMaxWidth(),
            !haptic.isConnecting,
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        AppFilledButton("左冲击", HapticSendLeftImpactAction(context), Modifier.weight(1f), haptic.isConnected)
        AppFilledButton("点击", HapticSendClickAction(context), Modifier.weight(1f), haptic.isConnected)
        AppFilledButton("右冲击", HapticSendRightImpactAction(context), Modifier.weight(1f), haptic.isConnected)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        AppFilledButton("连发", HapticSendPulseTrainAction(context), Modifier.weight(1f), haptic.isConnected)
        AppFilledButton("停止", HapticSendStopAction(context), Modifier.weight(1f), haptic.isConnected)
    }
    Text("最近指令：${haptic.lastCommand}", color = AppSecondaryTextColor, style = MaterialTheme.typography.bodyMedium)
}

internal fun hapticBlockState(state: State<IcyHapticState>): IcyHapticState = state.value

internal fun hapticBlockLastAddress(lastDeviceAddress: MutableState<String>): String = lastDeviceAddress.value

internal fun setHapticBlockLastAddress(lastDeviceAddress: MutableState<String>, address: String) {
    lastDeviceAddress.value = address
}

/** Re-sends the haptic block panel so it shows the session's current link and last command. */
internal fun syncHapticBlockPanel(context: Context) {
    IcyBoxControlPanelRegistrar.registerOrUpdatePanel(context, "icybox_haptic_block")
}
