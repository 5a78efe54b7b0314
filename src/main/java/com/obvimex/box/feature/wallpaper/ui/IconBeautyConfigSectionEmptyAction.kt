/*
 * Shared no-op callback for places that require a no-argument action but need none.
 */
package com.obvimex.box.feature.wallpaper.ui

internal object IconBeautyConfigSectionEmptyAction : () -> Unit {
    override fun invoke() {}
}
