/*
 * Groups the hint text, the content container and the visual style used to render the recent-tasks
 * page.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.widget.FrameLayout
import android.widget.TextView
import com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle

internal data class RecentTasksPageBinding(
    val hintView: TextView,
    val contentHost: FrameLayout,
    val visualStyle: NotificationPopupVisualStyle
)
