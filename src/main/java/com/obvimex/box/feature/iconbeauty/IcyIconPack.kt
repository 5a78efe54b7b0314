/*
 * Holds one icon pack's display label, package name and icon count.
 */
package com.obvimex.box.feature.iconbeauty

data class IcyIconPack(
    val label: String,
    val packageName: String,
    val iconCount: Int
)
