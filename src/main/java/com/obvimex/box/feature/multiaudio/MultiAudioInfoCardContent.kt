/*
 * Defines a composable lambda with a ColumnScope receiver, so it can only be invoked inside a
 * column-scoped slot such as a Card's or Column's content. It lays out one padded row with a small
 * info icon beside a fixed explanatory note in the secondary text color.
 */
package com.obvimex.box.feature.multiaudio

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

// Card content explaining how multi-output audio routing behaves.
internal val multiAudioInfoCardContent: @Composable ColumnScope.() -> Unit = {
    Row(
        modifier = Modifier.padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Decorative icon: the null contentDescription keeps screen readers from announcing it,
        // and the row's top alignment keeps it level with the note's first line.
        Icon(
            imageVector = Icons.Default.Info,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color.Black
        )
        // The long note wraps inside the row, beside the fixed 20dp icon and 10dp gap.
        Text(
            text = "手机扬声器和听筒会通过系统通信设备接口直达；媒体输出与通信设备列表会合并显示，因此多个已连接蓝牙耳机可同时保留在列表中。系统仍可能限制多个蓝牙端点同时发声；通话、DRM 或主动禁止捕获的 App 不会被分发。",
            color = MultiAudioSecondaryTextColor,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
