/*
 * Renders an account drawer panel: a profile header built from an optional AuthSession, three
 * tappable rows, an optional message line and a bottom refresh button. Every value arrives through
 * constructor parameters. The composable only reads them and forwards row taps and the telemetry
 * toggle to the supplied callbacks. The membership row and the bottom button both call the same
 * onRefreshProfile callback.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obvimex.box.core.ui.component.AppFilledButton
import com.obvimex.box.feature.auth.data.model.AuthSession

// Content of the account drawer card: profile header, status items and the refresh button.
internal class AccountDrawerCardContent(
    private val membershipStatus: String,
    private val onRefreshProfile: () -> Unit,
    private val logUploadStatus: String,
    private val versionLabel: String,
    private val message: String?,
    private val session: AuthSession?,
    private val membershipExpiryText: String,
    private val telemetryEnabled: Boolean,
    private val isTelemetryLocked: Boolean,
    private val onTelemetryToggle: (Boolean) -> Unit,
    // Row taps of "Log 上传" and "版本信息".
    private val logUploadAction: () -> Unit,
    private val versionInfoAction: () -> Unit,
) {
    /**
     * Being a ColumnScope extension is what gives the Spacer below access to Modifier.weight.
     * Calling it needs both this instance and a ColumnScope in scope as receivers.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 22.dp, top = 48.dp, end = 22.dp, bottom = 18.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // The avatar sits in a fixed 72dp black card with 24dp rounded corners, beside the
                // text column.
                Card(modifier = Modifier.size(72.dp), shape = RoundedCornerShape(24.dp), colors = CardDefaults.cardColors(containerColor = Color.Black)) {
                    AccountDrawerAvatar(session)
                }
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Falls back to "ICY 用户" both when the session, user or name is null and when
                    // the name is blank, for example "  ".
                    Text(session?.user?.displayName?.ifBlank { "ICY 用户" } ?: "ICY 用户", color = Color.Black, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                    // With no session or no email, the line reads "未登录" instead of an address.
                    Text(session?.user?.email ?: "未登录", color = AppSecondaryTextColor, style = MaterialTheme.typography.bodyLarge)
                    // A missing tier is concatenated as the literal text "NONE", giving
                    // "会员等级：NONE".
                    Text("会员等级：" + (session?.user?.membershipTier ?: "NONE"), color = AppSecondaryTextColor, style = MaterialTheme.typography.bodyMedium)
                    Text(membershipExpiryText, color = AppSecondaryTextColor, style = MaterialTheme.typography.bodySmall)
                }
            }
            AccountDrawerItem(icon = Icons.Default.Security, title = "会员校验状态", subtitle = "当前状态：" + membershipStatus, onClick = onRefreshProfile)
            // The trailing lambda places the telemetry switch inside the row. Tapping the row and
            // flipping the switch go to separate callbacks, logUploadAction and onTelemetryToggle.
            AccountDrawerItem(Icons.Default.Notifications, "Log 上传", "使用日志上传：" + logUploadStatus, { logUploadAction() }) {
                AccountDrawerTelemetrySwitch(telemetryEnabled, isTelemetryLocked, onTelemetryToggle, session)
            }
            AccountDrawerItem(Icons.Default.Settings, "版本信息", versionLabel, { versionInfoAction() })
            // Shown only when the message is non-null and non-blank.
            message.takeUnless { it.isNullOrBlank() }?.let {
                Text(it, color = AppSecondaryTextColor, style = MaterialTheme.typography.bodySmall)
            }
            // Because the outer column fills its whole height, this weighted spacer takes all
            // leftover space and pins the button to the bottom edge.
            Spacer(Modifier.weight(1f))
            // Gets session != null as its fourth argument, so its behaviour depends on whether a
            // user session exists.
            AppFilledButton("刷新云端资料", onRefreshProfile, Modifier.fillMaxWidth(), session != null)
        }
    }
}
