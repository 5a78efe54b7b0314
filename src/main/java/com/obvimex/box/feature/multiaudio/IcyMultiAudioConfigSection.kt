package com.obvimex.box.feature.multiaudio

import android.Manifest
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.obvimex.box.core.ui.component.AppFilledButton
import com.obvimex.box.core.ui.component.InfoCard
import com.obvimex.box.core.ui.component.SettingSwitch

internal val MultiAudioSecondaryTextColor = Color(0xFF666666)

/**
 * 多路音频页：运行状态和电平、开始 / 停止（先要录音权限，再要系统音频捕获授权）、每个输出设备一个开关。
 */
@Composable
fun IcyMultiAudioConfigSection() {
    val context = LocalContext.current
    val runtime by IcyMultiAudioController.state.collectAsState()
    // Re-read whenever the runtime state changes, since a start or stop can follow a route change.
    val outputs = remember(runtime) { mutableStateOf(IcyMultiAudioController.outputDevices(context)) }
    val message = remember { mutableStateOf("") }

    val captureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        message.value = if (IcyMultiAudioService.start(context, result.resultCode, result.data)) "" else "未获得音频捕获授权"
    }
    val startCapture = {
        context.getSystemService(MediaProjectionManager::class.java)
            ?.let { captureLauncher.launch(it.createScreenCaptureIntent()) }
            ?: run { message.value = "系统不支持音频捕获" }
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startCapture() else message.value = "录音权限未授予"
    }

    InfoCard(
        if (runtime.running) "多路分发中" else "多路音频已停止",
        message.value.ifBlank {
            "${runtime.message} · 可用 ${runtime.availableOutputCount} / 已选 ${runtime.selectedOutputCount} / 发声 ${runtime.activeOutputCount}"
        },
    )
    LinearProgressIndicator(progress = { runtime.levelPercent / 100f }, modifier = Modifier.fillMaxWidth())
    AppFilledButton(
        if (runtime.running) "停止分发" else "开始分发",
        {
            if (runtime.running) {
                IcyMultiAudioService.stop(context)
            } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                startCapture()
            } else {
                permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
        },
        Modifier.fillMaxWidth(),
    )
    outputs.value.forEach { device ->
        SettingSwitch("${device.name}（${device.typeLabel}）", device.enabled) { enabled ->
            IcyMultiAudioController.setOutputEnabled(context, device.key, enabled)
            outputs.value = IcyMultiAudioController.outputDevices(context)
        }
    }
    Card(modifier = Modifier.fillMaxWidth(), content = multiAudioInfoCardContent)
}
