/*
 * Binds one bar color mode to a selection callback, giving a no-argument action that reports that
 * same mode each time it runs.
 */
package com.obvimex.box.feature.notificationpopup.ui

import com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupBarColorMode

private class SelectBarColorModeAction(
    private val onSelectMode: (NotificationPopupBarColorMode) -> Unit,
    private val mode: NotificationPopupBarColorMode,
) : () -> Unit {
    override fun invoke() {
        onSelectMode(mode)
    }
}
