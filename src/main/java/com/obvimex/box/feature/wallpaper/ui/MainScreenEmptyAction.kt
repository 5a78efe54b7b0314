/*
 * No-op callback used where the main screen requires an action that does nothing.
 */
package com.obvimex.box.feature.wallpaper.ui

internal object MainScreenEmptyAction : () -> Unit {
    override fun invoke() {}
}
