/*
 * Pairs an app's display label with its package name for the UI.
 */
package com.obvimex.box.feature.notificationpopup.ui

internal data class InstalledAppUi(
    val label: String,
    val packageName: String
)
