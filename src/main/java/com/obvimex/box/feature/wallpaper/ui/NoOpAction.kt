/*
 * A shared, stateless placeholder for parameters that require an action.
 */
package com.obvimex.box.feature.wallpaper.ui

/** 默认的空操作。 */
internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
