package com.obvimex.box.feature.notificationpopup.data.model

/** Surface style of a third-party control panel. */
enum class ThirdPartyControlSurfaceStyle {
    /**
     * Ordinals follow declaration order; reordering or inserting entries shifts them.
     */
    AUTO,
    NONE,
    CARD
}
