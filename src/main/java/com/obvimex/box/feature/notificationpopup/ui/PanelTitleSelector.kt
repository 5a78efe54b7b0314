/*
 * Returns a selector that yields a panel's title, typed as a nullable Comparable so it can serve
 * as a comparison key.
 */
package com.obvimex.box.feature.notificationpopup.ui

import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlPanelAccess

internal fun PanelTitleSelector(): (ThirdPartyControlPanelAccess) -> Comparable<*>? =
    { panel: ThirdPartyControlPanelAccess ->
        panel.title
    }
