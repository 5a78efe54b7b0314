/*
 * Does nothing, serving as an empty color-picker action.
 */
package com.obvimex.box.feature.wallpaper.ui

internal fun openColorPickerNoOp(): Unit {
}
