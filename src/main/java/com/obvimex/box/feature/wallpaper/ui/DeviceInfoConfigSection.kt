package com.obvimex.box.feature.wallpaper.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.obvimex.box.core.ui.component.AppFilledButton
import com.obvimex.box.core.ui.component.InfoCard
import com.obvimex.box.core.ui.component.SectionHeader
import com.obvimex.box.feature.deviceinfo.IcyDeviceInfoField
import com.obvimex.box.feature.deviceinfo.IcyDeviceInfoSnapshot

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 设备信息页：基本信息和硬件信息，可刷新，可复制完整文本。首次读取在后台完成后才显示内容。
 */
@Composable
internal fun DeviceInfoConfigSection() {
    val context = LocalContext.current
    val initial = produceState<IcyDeviceInfoSnapshot?>(null) {
        value = withContext(Dispatchers.IO) { readDeviceInfoSnapshot(context) }
    }
    val loaded = initial.value
    if (loaded == null) {
        Text("正在读取设备信息...", color = AppSecondaryTextColor)
        return
    }
    DeviceInfoContent(context, loaded)
}

@Composable
private fun DeviceInfoContent(context: Context, loaded: IcyDeviceInfoSnapshot) {
    val snapshot = remember { mutableStateOf(loaded) }
    val loading = remember { mutableStateOf(false) }
    val statusMessage = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val clipboardManager = remember { context.getSystemService(ClipboardManager::class.java) }

    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        AppFilledButton(
            if (loading.value) "读取中..." else "刷新",
            DeviceInfoRefreshAction(scope, loading, context, snapshot, statusMessage),
            enabled = !loading.value,
        )
        AppFilledButton("复制全部", DeviceInfoCopyAction(clipboardManager, snapshot, statusMessage))
    }
    if (statusMessage.value.isNotBlank()) {
        Text(statusMessage.value, color = AppSecondaryTextColor, style = MaterialTheme.typography.bodySmall)
    }
    SectionHeader("基本信息")
    snapshot.value.coreFields().forEach { DeviceInfoFieldCard(it) }
    SectionHeader("硬件信息")
    snapshot.value.hardwareFields().forEach { DeviceInfoFieldCard(it) }
}

@Composable
private fun DeviceInfoFieldCard(field: IcyDeviceInfoField) {
    InfoCard(
        title = field.title,
        content = listOfNotNull(field.value, field.subtitle?.takeIf { it.isNotBlank() }).joinToString("\n"),
    )
}

/** Reads a fresh snapshot off the main thread; a second tap while reading is ignored. */
internal fun CoroutineScope.refreshDeviceInfo(
    loading: MutableState<Boolean>,
    context: Context,
    snapshot: MutableState<IcyDeviceInfoSnapshot>,
    statusMessage: MutableState<String>,
) {
    if (loading.value) return
    loading.value = true
    launch {
        runCatching { withContext(Dispatchers.IO) { readDeviceInfoSnapshot(context) } }
            .onSuccess {
                snapshot.value = it
                statusMessage.value = "已刷新设备信息"
            }
            .onFailure { statusMessage.value = it.localizedMessage ?: "读取设备信息失败" }
        loading.value = false
    }
}
