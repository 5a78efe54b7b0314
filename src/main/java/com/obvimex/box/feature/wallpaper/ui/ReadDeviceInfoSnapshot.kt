/*
 * Suspending wrapper that returns IcyDeviceInfo.readSnapshot for the given context unchanged,
 * without switching dispatcher itself.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import com.obvimex.box.feature.deviceinfo.IcyDeviceInfo
import com.obvimex.box.feature.deviceinfo.IcyDeviceInfoSnapshot

internal suspend fun readDeviceInfoSnapshot(context: Context): IcyDeviceInfoSnapshot {
    return IcyDeviceInfo.readSnapshot(context)
}
