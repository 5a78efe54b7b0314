/*
 * Holds the loaded installed apps and an optional error message, which defaults to null.
 */
package com.obvimex.box.feature.notificationpopup.ui

private data class AppListLoadResult(
    val apps: List<InstalledAppUi>,
    val errorMessage: String? = null,
)
