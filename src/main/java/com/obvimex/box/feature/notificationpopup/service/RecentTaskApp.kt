/*
 * Holds one recent app's display data, with a nullable icon and a last-used timestamp.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.graphics.drawable.Drawable

internal data class RecentTaskApp(
    val packageName: String,
    val label: String,
    val lastUsedAt: Long,
    val icon: Drawable?,
    val memoryUsageLabel: String
)
