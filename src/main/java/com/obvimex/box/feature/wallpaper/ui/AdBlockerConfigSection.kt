package com.obvimex.box.feature.wallpaper.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.format.DateFormat
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.ui.component.AppFilledButton
import com.obvimex.box.core.ui.component.InfoCard
import com.obvimex.box.feature.adblock.IcyAdBlockRepository
import com.obvimex.box.feature.adblock.IcyAdBlockVpnService
import com.obvimex.box.feature.adblock.IcyNetworkActivity

private const val AdBlockerShownActivities = 50

/**
 * 冰云广告拦截器：经系统 VPN 授权开关本地 DNS 拦截，按 App 汇总域名请求，拦截/放行域名，清空记录。
 */
@Composable
internal fun AdBlockerConfigSection() {
    val context = LocalContext.current
    val prefs = remember { SharedPreferencesManager.getInstance(context) }
    val enabled = remember { mutableStateOf(prefs.isAdBlockerEnabled()) }
    val statusMessage = remember { mutableStateOf("") }
    val activities = remember { mutableStateOf<List<IcyNetworkActivity>>(emptyList()) }
    val blockedHosts = remember { mutableStateOf<List<String>>(emptyList()) }
    val query = remember(calculation = AdBlockerQueryStateInit)
    // Consent given in the system dialog starts the blocker; a refusal leaves it off.
    val vpnPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK && IcyAdBlockVpnService.prepareIntent(context) == null) {
            startAdBlocker(context, null, prefs, enabled, statusMessage, activities, blockedHosts)
        } else {
            statusMessage.value = "未获得 VPN 授权，广告拦截未开启"
        }
    }
    LaunchedEffect(Unit) { refreshAdBlocker(context, activities, blockedHosts) }

    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        if (enabled.value) {
            AppFilledButton("停止拦截", AdBlockerStopAction(context, prefs, enabled, statusMessage, activities, blockedHosts))
        } else {
            AppFilledButton("开始拦截", AdBlockerStartAction(context, vpnPermissionLauncher, prefs, enabled, statusMessage, activities, blockedHosts))
        }
        AppFilledButton("刷新", { refreshAdBlocker(context, activities, blockedHosts) })
        AppFilledButton("清空记录", {
            IcyAdBlockRepository.clearActivities(context)
            refreshAdBlocker(context, activities, blockedHosts)
            statusMessage.value = "已清空网络活动记录"
        })
    }
    Text(
        statusMessage.value.ifBlank { if (enabled.value) "拦截已开启" else "拦截未开启" },
        color = AppSecondaryTextColor,
        style = MaterialTheme.typography.bodySmall,
    )

    val summaries = remember(activities.value) { IcyAdBlockRepository.appRequestSummaries(context) }
    if (summaries.isNotEmpty()) {
        InfoCard(
            title = "按 App 汇总",
            content = summaries.joinToString("\n") { "${it.label}：${it.requestCount} 次请求，拦截 ${it.blockedCount} 次" },
        )
    }

    if (blockedHosts.value.isNotEmpty()) {
        Text("已拦截的域名", style = MaterialTheme.typography.titleSmall)
        blockedHosts.value.forEach { host ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(host, modifier = Modifier.padding(top = 12.dp))
                TextButton(onClick = { setAdBlockHost(context, host, false, statusMessage, activities, blockedHosts) }) { Text("放行") }
            }
        }
    }

    OutlinedTextField(
        value = query.value,
        onValueChange = { query.value = it },
        label = { Text("搜索域名或 App") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    val shown = activities.value
        .filter { query.value.isBlank() || it.host.contains(query.value, true) || it.appLabel.orEmpty().contains(query.value, true) }
        .take(AdBlockerShownActivities)
    if (shown.isEmpty()) {
        InfoCard(title = "网络活动", content = "暂无记录")
    }
    shown.forEach { activity ->
        val hostBlocked = blockedHosts.value.any { activity.host == it || activity.host.endsWith(".$it") }
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(activity.host, style = MaterialTheme.typography.bodyMedium)
                Text(
                    "${activity.appLabel ?: activity.appPackage ?: "未知应用"} · ${DateFormat.format("MM-dd HH:mm:ss", activity.timestampMillis)}" +
                        if (activity.blocked) " · 已拦截" else "",
                    color = AppSecondaryTextColor,
                    style = MaterialTheme.typography.bodySmall,
                )
                TextButton(onClick = { setAdBlockHost(context, activity.host, !hostBlocked, statusMessage, activities, blockedHosts) }) {
                    Text(if (hostBlocked) "放行该域名" else "拦截该域名")
                }
            }
        }
    }
}

/**
 * Asks for VPN consent first when the system needs it; with consent the DNS-filter VPN starts.
 * A null launcher means consent was just given.
 */
internal fun startAdBlocker(
    context: Context,
    vpnPermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>?,
    prefs: SharedPreferencesManager,
    enabledState: MutableState<Boolean>,
    statusMessageState: MutableState<String>,
    activitiesState: MutableState<List<IcyNetworkActivity>>,
    blockedHostsState: MutableState<List<String>>,
) {
    val consent = IcyAdBlockVpnService.prepareIntent(context)
    if (consent != null && vpnPermissionLauncher != null) {
        statusMessageState.value = "请在系统弹窗中允许建立本地 VPN"
        vpnPermissionLauncher.launch(consent)
        return
    }
    IcyAdBlockVpnService.start(context)
    prefs.setAdBlockerEnabled(true)
    enabledState.value = true
    statusMessageState.value = "广告拦截已开启"
    refreshAdBlocker(context, activitiesState, blockedHostsState)
}

internal fun stopAdBlocker(
    context: Context,
    prefs: SharedPreferencesManager,
    enabledState: MutableState<Boolean>,
    statusMessageState: MutableState<String>,
    activitiesState: MutableState<List<IcyNetworkActivity>>,
    blockedHostsState: MutableState<List<String>>,
) {
    IcyAdBlockVpnService.stop(context)
    prefs.setAdBlockerEnabled(false)
    enabledState.value = false
    statusMessageState.value = "广告拦截已关闭"
    refreshAdBlocker(context, activitiesState, blockedHostsState)
}

private fun setAdBlockHost(
    context: Context,
    host: String,
    blocked: Boolean,
    statusMessage: MutableState<String>,
    activities: MutableState<List<IcyNetworkActivity>>,
    blockedHosts: MutableState<List<String>>,
) {
    IcyAdBlockRepository.setHostBlocked(context, host, blocked)
    statusMessage.value = if (blocked) "已拦截 $host" else "已放行 $host"
    refreshAdBlocker(context, activities, blockedHosts)
}

private fun refreshAdBlocker(
    context: Context,
    activities: MutableState<List<IcyNetworkActivity>>,
    blockedHosts: MutableState<List<String>>,
) {
    activities.value = IcyAdBlockRepository.activities(context)
    blockedHosts.value = IcyAdBlockRepository.blockedHosts(context)
}
