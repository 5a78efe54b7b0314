/*
 * Click handler that forwards to the refreshDeviceInfo extension on the supplied coroutine scope,
 * passing along the loading flag, context, snapshot state and status message state; it holds no
 * state of its own.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obvimex.box.feature.deviceinfo.IcyDeviceInfoSnapshot
import kotlinx.coroutines.CoroutineScope

internal class DeviceInfoRefreshAction(
    private val coroutineScope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val context: Context,
    private val snapshot: MutableState<IcyDeviceInfoSnapshot>,
    private val statusMessage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        coroutineScope.refreshDeviceInfo(loading, context, snapshot, statusMessage)
    }
}
