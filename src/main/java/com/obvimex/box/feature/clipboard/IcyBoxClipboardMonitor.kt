package com.obvimex.box.feature.clipboard

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import com.obvimex.box.core.controlpanel.IcyBoxControlPanelRegistrar

/**
 * 自动记忆剪切板：系统剪切板变化时，或本应用窗口获得焦点时，把当前内容记入 [ClipboardMemoryRepository]。
 * Android 10 起只有前台获得焦点的应用能读剪切板，所以焦点回调也要读一次。
 */
object IcyBoxClipboardMonitor {
    private var appContext: Context? = null
    private val clipChangedListener = ClipboardManager.OnPrimaryClipChangedListener {
        appContext?.let(::capture)
    }

    fun start(context: Context) {
        val appCtx = context.applicationContext
        // The listener is added once per process; a second start only refreshes the context.
        if (appContext == null) {
            appCtx.getSystemService(ClipboardManager::class.java)
                ?.addPrimaryClipChangedListener(clipChangedListener)
        }
        appContext = appCtx
    }

    fun onActivityWindowFocusChanged(activity: Activity, hasFocus: Boolean) {
        if (hasFocus) capture(activity.applicationContext)
    }

    private fun capture(context: Context) {
        // A read the system refuses, or the same text again, changes nothing and skips the panel.
        val remembered = runCatching { ClipboardMemoryRepository.rememberCurrentClipboard(context) }
            .getOrDefault(false)
        if (remembered) {
            IcyBoxControlPanelRegistrar.registerOrUpdatePanel(context, "icybox_clipboard")
        }
    }
}
