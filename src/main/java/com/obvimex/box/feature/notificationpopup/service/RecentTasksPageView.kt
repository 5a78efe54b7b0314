/*
 * Pairs a page's root view with its RecentTasksPageBinding.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.view.View

internal data class RecentTasksPageView(
    val root: View,
    val binding: RecentTasksPageBinding
)
