/*
 * Builds a switch callback that forwards each new enabled value, paired with the fixed panel, to
 * the given handler.
 */
package com.obvimex.box.feature.notificationpopup.ui

import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlPanelAccess

internal fun PanelEnabledToggleHandler(
    onPanelEnabledChange: (ThirdPartyControlPanelAccess, Boolean) -> Unit,
    panel: ThirdPartyControlPanelAccess
): (Boolean) -> Unit =
    { enabled: Boolean -> onPanelEnabledChange(panel, enabled) }
