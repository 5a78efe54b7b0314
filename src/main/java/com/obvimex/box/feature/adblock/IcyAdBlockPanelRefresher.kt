package com.obvimex.box.feature.adblock

import android.content.Context
import android.net.VpnService
import com.obvimex.box.core.common.SharedPreferencesManager

/**
 * 开机和进程启动时让拦截 VPN 与保存的开关一致：开着且系统授权仍在就重新拉起，授权已被收回则把开关关掉。
 */
object IcyAdBlockPanelRefresher {

    fun sync(context: Context) {
        val appCtx = context.applicationContext
        val prefs = SharedPreferencesManager.getInstance(appCtx)
        if (!prefs.isAdBlockerEnabled()) return
        // prepare returns a consent intent when this app is not (or no longer) the prepared VPN.
        if (VpnService.prepare(appCtx) == null) {
            IcyAdBlockVpnService.start(appCtx)
        } else {
            prefs.setAdBlockerEnabled(false)
        }
    }
}
