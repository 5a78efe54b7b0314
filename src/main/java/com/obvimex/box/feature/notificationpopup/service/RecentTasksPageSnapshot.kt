/*
 * Immutable result of one resolve: the access flag plus the app list.
 */
package com.obvimex.box.feature.notificationpopup.service

internal data class RecentTasksPageSnapshot(
    val hasUsageAccess: Boolean,
    val tasks: List<RecentTaskApp>
)
