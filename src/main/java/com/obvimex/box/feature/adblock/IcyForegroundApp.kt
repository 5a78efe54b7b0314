/*
 * Pairs a foreground app's package name with its label.
 */
package com.obvimex.box.feature.adblock

data class IcyForegroundApp(
    val packageName: String,
    val label: String
)
