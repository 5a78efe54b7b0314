/*
 * Click handler that copies the current device info snapshot, as share text, to the clipboard and
 * then reports success in the status message.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.runtime.MutableState
import com.obvimex.box.feature.deviceinfo.IcyDeviceInfoSnapshot

internal class DeviceInfoCopyAction(
    private val clipboardManager: ClipboardManager?,
    private val snapshot: MutableState<IcyDeviceInfoSnapshot>,
    private val statusMessage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // With no clipboard manager it returns silently, leaving the status message unchanged.
        val manager = clipboardManager ?: return
        manager.setPrimaryClip(
            ClipData.newPlainText("冰云设备信息", snapshot.value.toShareText())
        )
        statusMessage.value = "已复制完整设备信息"
    }
}
