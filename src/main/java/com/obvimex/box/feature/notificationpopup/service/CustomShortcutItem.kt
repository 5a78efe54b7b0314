/*
 * Bundles a package name and label with an icon that may be null.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.graphics.drawable.Drawable

data class CustomShortcutItem(
    val packageName: String,
    val label: String,
    val icon: Drawable?
)
