/*
 * Builds a Compose settings section that starts and stops live microphone amplification, picks
 * input and output devices, and sets the gain. Live status (running, level, device names, message)
 * comes from the IcySpeakerController state flow. Device lists, selected keys, gain and a local
 * message are held in remembered state seeded from the controller. User choices are written back
 * through controller setters, and the lists are then re-read with refreshDevices so the switches
 * show what the controller stored. Starting goes through IcySpeakerService after a RECORD_AUDIO
 * runtime permission check.
 */
package com.obvimex.box.feature.speaker

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.obvimex.box.core.ui.component.AppFilledButton

/**
 * Private background shared by every card in this file, including SpeakerRouteCard.
 */
private val SpeakerPanelColor = Color(0xFFEDEDED)
/**
 * Internal rather than private, so other files in this module can use the same secondary text
 * colour.
 */
internal val SpeakerSecondaryTextColor = Color(0xFF666666)

@Composable
fun IcySpeakerConfigSection() {
    val context = LocalContext.current
    val speakerState by IcySpeakerController.state.collectAsState()
    // Read from the controller only on first composition; after that the slider owns this value
    // and saves it back only when a drag ends.
    val gain = remember { mutableFloatStateOf(IcySpeakerController.gain(context)) }
    // Local copy of the status text, so permission denial and start failure can show their own
    // text without changing the controller state.
    val message = remember { mutableStateOf(speakerState.message) }
    // The device lists and selected keys are snapshots; they change only through refreshDevices.
    val inputDevices = remember { mutableStateOf(IcySpeakerController.inputDevices(context)) }
    val outputDevices = remember { mutableStateOf(IcySpeakerController.outputDevices(context)) }
    val selectedInputKey = remember { mutableStateOf(IcySpeakerController.selectedInputKey(context)) }
    val selectedOutputKey = remember { mutableStateOf(IcySpeakerController.selectedOutputKey(context)) }
    // Runs the permission dialog; a grant starts the speaker straight away, so the user does not
    // need to press the button again.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            context.startSpeaker(message)
        } else {
            message.value = "麦克风权限未授予"
        }
    }

    // Runs on first composition and whenever the message or either device name changes. It then
    // overwrites any local message and re-reads the devices. A local failure text therefore stays
    // visible until the controller reports a different message or route.
    LaunchedEffect(speakerState.message, speakerState.inputDeviceName, speakerState.outputDeviceName) {
        message.value = speakerState.message
        refreshDevices(context, inputDevices, outputDevices, selectedInputKey, selectedOutputKey)
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = SpeakerPanelColor)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .background(Color.Black, RoundedCornerShape(14.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.AutoMirrored.Filled.VolumeUp, contentDescription = null, tint = Color.White)
                }
                Column(Modifier.weight(1f)) {
                    Text(
                        if (speakerState.running) "实时扩音中" else "扬声器已停止",
                        color = Color.Black,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // Shows the local message, not speakerState.message, so locally set errors
                    // appear here.
                    Text(message.value, color = SpeakerSecondaryTextColor, style = MaterialTheme.typography.bodySmall)
                }
            }
            // Progress is passed as a lambda, so level is read when the indicator draws rather
            // than through this call's arguments.
            LinearProgressIndicator(
                progress = { speakerState.level },
                modifier = Modifier.fillMaxWidth(),
                color = Color.Black,
                trackColor = Color(0xFFD4D4D4)
            )
            Text(
                "输入：${speakerState.inputDeviceName}  →  输出：${speakerState.outputDeviceName}",
                color = SpeakerSecondaryTextColor,
                style = MaterialTheme.typography.bodySmall
            )
            // Both label and action depend on running from the state flow. Stopping does not
            // change running here; the new state arrives through the flow.
            AppFilledButton(
                text = if (speakerState.running) "停止扩音" else "开始扩音",
                onClick = {
                    if (speakerState.running) {
                        IcySpeakerService.stop(context)
                    } else {
                        // Permission is checked on every press rather than cached, so a grant
                        // revoked in system settings sends the user back to the launcher.
                        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                        if (granted) context.startSpeaker(message) else permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    }
                },
                modifier = Modifier.fillMaxWidth()
            )
        }
    }

    // After saving a choice, all four device states are re-read instead of trusting the tapped
    // key, so the UI matches whatever the controller kept.
    SpeakerRouteCard(
        title = "麦克风输入",
        description = "选择对着哪个麦克风说话，例如手机麦克风、蓝牙耳机麦克风、有线/USB 麦克风。",
        devices = inputDevices.value,
        selectedKey = selectedInputKey.value,
        onSelected = { key ->
            IcySpeakerController.setInputDevice(context, key)
            refreshDevices(context, inputDevices, outputDevices, selectedInputKey, selectedOutputKey)
        }
    )

    SpeakerRouteCard(
        title = "播放器输出",
        description = "选择声音从哪里放大播出，例如手机外放、听筒、蓝牙耳机、蓝牙音响、有线/USB 音频。",
        devices = outputDevices.value,
        selectedKey = selectedOutputKey.value,
        onSelected = { key ->
            IcySpeakerController.setOutputDevice(context, key)
            refreshDevices(context, inputDevices, outputDevices, selectedInputKey, selectedOutputKey)
        }
    )

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = SpeakerPanelColor)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.GraphicEq, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.Black)
                Spacer(Modifier.width(8.dp))
                Text("扩音增益", color = Color.Black, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.weight(1f))
                Text("${formatGain(gain.floatValue)}x", color = Color.Black, style = MaterialTheme.typography.labelLarge)
            }
            // steps = 15 gives 17 positions: the two ends plus 15 between them, each (MAX_GAIN -
            // MIN_GAIN) / 16 apart.
            Slider(
                value = gain.floatValue,
                onValueChange = { gain.floatValue = it },
                valueRange = IcySpeakerController.MIN_GAIN..IcySpeakerController.MAX_GAIN,
                steps = 15,
                onValueChangeFinished = { IcySpeakerController.setGain(context, gain.floatValue) },
                colors = SliderDefaults.colors(
                    thumbColor = Color.Black,
                    activeTrackColor = Color.Black,
                    inactiveTrackColor = Color(0xFFD4D4D4)
                )
            )
            Text(
                "默认采用高保真采集，不主动开启回声消除/降噪，唱歌和乐器声会更完整；选择蓝牙耳机麦克风时会自动切到蓝牙通话链路。",
                color = SpeakerSecondaryTextColor,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = SpeakerPanelColor)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("稳定性", color = Color.Black, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(
                "前台服务会立即显示通知，防止 Android 系统杀后台后闪退；低电量、网络切换、系统中断会自动重试。",
                color = SpeakerSecondaryTextColor,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    // Re-reads the device lists for this screen and asks the service to re-apply its audio route,
    // so newly connected devices can be picked up.
    AppFilledButton(
        text = "刷新音频设备",
        onClick = {
            refreshDevices(
                context = context,
                inputDevices = inputDevices,
                outputDevices = outputDevices,
                selectedInputKey = selectedInputKey,
                selectedOutputKey = selectedOutputKey
            )
            IcySpeakerService.refreshRoute(context)
        },
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * Copies the controller's current device lists and selected keys into the screen's state holders.
 * Each assignment triggers recomposition of the readers. No key is checked against its list, so a
 * selected key missing from the list leaves every switch off.
 */
private fun refreshDevices(
    context: Context,
    inputDevices: MutableState<List<IcySpeakerAudioDevice>>,
    outputDevices: MutableState<List<IcySpeakerAudioDevice>>,
    selectedInputKey: MutableState<String>,
    selectedOutputKey: MutableState<String>
) {
    inputDevices.value = IcySpeakerController.inputDevices(context)
    outputDevices.value = IcySpeakerController.outputDevices(context)
    selectedInputKey.value = IcySpeakerController.selectedInputKey(context)
    selectedOutputKey.value = IcySpeakerController.selectedOutputKey(context)
}

/**
 * Draws one row per device, with a switch that is on when the device key equals selectedKey. An
 * empty list shows only the title and description. If keys repeat, every row with a matching key
 * shows as on.
 */
@Composable
private fun SpeakerRouteCard(
    title: String,
    description: String,
    devices: List<IcySpeakerAudioDevice>,
    selectedKey: String,
    onSelected: (String) -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = SpeakerPanelColor)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(title, color = Color.Black, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(description, color = SpeakerSecondaryTextColor, style = MaterialTheme.typography.bodySmall)
            devices.forEach { device ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(device.name, color = Color.Black, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                        Text(device.typeLabel, color = SpeakerSecondaryTextColor, style = MaterialTheme.typography.bodySmall)
                    }
                    // Turning a switch off is ignored, and only turning one on calls onSelected.
                    // The selection can therefore move only by choosing another device, never by
                    // clearing the current one.
                    Switch(
                        checked = device.key == selectedKey,
                        onCheckedChange = { checked ->
                            if (checked) onSelected(device.key)
                        },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color.White,
                            checkedTrackColor = Color.Black,
                            uncheckedThumbColor = Color.White,
                            uncheckedTrackColor = Color(0xFFBDBDBD)
                        )
                    )
                }
            }
        }
    }
}

private fun formatGain(value: Float): String {
    // Whole values print with no decimals and others with two: 2.0 gives "2", 1.25 gives "1.25",
    // 1.333 gives "1.33". String.format uses the default locale, so some locales show a comma as
    // the decimal separator.
    return if (value % 1f == 0f) value.toInt().toString() else "%.2f".format(value)
}

/**
 * IcySpeakerService.start reports failure as false, and only then is the message replaced. On
 * success the message is left for the state flow to update.
 */
internal fun Context.startSpeaker(message: androidx.compose.runtime.MutableState<String>) {
    if (!IcySpeakerService.start(this)) {
        message.value = "无法启动扩音，请确认麦克风权限并保持应用在前台"
    }
}
