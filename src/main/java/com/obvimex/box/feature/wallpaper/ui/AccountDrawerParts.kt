package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obvimex.box.R
import com.obvimex.box.feature.auth.data.model.AuthSession

/** 抽屉和工具列表里的次要文字颜色。 */
internal val AppSecondaryTextColor = Color(0xFF666666)

/** 账号头像：应用图标铺在黑色卡片里，未登录时同样显示。 */
@Composable
internal fun AccountDrawerAvatar(session: AuthSession?) {
    Image(
        painter = painterResource(R.drawable.icy_logo),
        contentDescription = session?.user?.displayName ?: "头像",
        modifier = Modifier.fillMaxSize().padding(12.dp),
    )
}

/** 抽屉中的一行：图标、标题和说明，末尾可放开关。 */
@Composable
internal fun AccountDrawerItem(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Icon(icon, contentDescription = null, tint = Color.Black)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, color = Color.Black, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
            Text(subtitle, color = AppSecondaryTextColor, style = MaterialTheme.typography.bodySmall)
        }
        trailing?.invoke()
    }
}

/**
 * LOG 等级的会员不能关闭上传，开关对他们锁定为开；未登录时开关不可用。
 */
@Composable
internal fun AccountDrawerTelemetrySwitch(
    enabled: Boolean,
    locked: Boolean,
    onToggle: (Boolean) -> Unit,
    session: AuthSession?,
) {
    Switch(
        checked = enabled || locked,
        onCheckedChange = onToggle,
        enabled = session != null && !locked,
    )
}
