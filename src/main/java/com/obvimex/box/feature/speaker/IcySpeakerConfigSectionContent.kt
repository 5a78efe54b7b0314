/*
 * Holds a composable hint row, icon beside text, warning that Bluetooth headset microphones
 * usually use the phone-call audio path, so routing may not follow the selected devices.
 */
package com.obvimex.box.feature.speaker

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object IcySpeakerConfigSectionContent {
    /**
     * Being a ColumnScope extension lambda, it can run only with a Column or other ColumnScope as
     * its receiver.
     */
    internal val BluetoothMicHint: @Composable ColumnScope.() -> Unit = {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The null contentDescription makes accessibility services skip the icon, so the text
            // carries the meaning; size and tint are fixed, not themed.
            Icon(imageVector = Icons.Default.Info, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.Black)
            // The text warns that some phones force input and output onto one Bluetooth device or
            // drop to call quality, and that results depend on the phone model and Bluetooth
            // profile.
            Text(
                text = "提示：蓝牙耳机麦克风通常走通话链路，部分手机会强制把输入和输出绑定到同一个蓝牙设备，或把音质降到通话质量；本功能会尽量按所选设备路由，实际效果取决于机型和蓝牙协议。",
                style = MaterialTheme.typography.bodySmall,
                color = SpeakerSecondaryTextColor,
            )
        }
    }
}
