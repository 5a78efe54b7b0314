/*
 * Imports a profile from a Uri through the code importer, passing the device type active in state
 * at call time.
 */
package com.obvimex.box.feature.remote

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

private suspend fun importProfileResult(
    context: Context,
    uri: Uri,
    state: MutableState<IcyRemoteState>
): Result<IcyRemoteProfile> {
    return IcyRemoteCodeImporter.importProfile(
        context = context,
        uri = uri,
        deviceType = state.value.activeDeviceType
    )
}
