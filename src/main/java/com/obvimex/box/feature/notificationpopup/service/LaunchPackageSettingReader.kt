/*
 * Reads a named global setting as an integer through the service's content resolver, giving 0 when
 * the setting is absent.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.provider.Settings

internal class LaunchPackageSettingReader(
    private val service: NotificationPopupListenerService,
) : (String) -> Int {
    override fun invoke(name: String): Int = Settings.Global.getInt(service.contentResolver, name, 0)
}
