/*
 * Adapts a dismiss callback into a lambda that forwards the call.
 */
package com.obvimex.box.feature.wallpaper.ui

internal fun dismissCloudAnnouncementForVersion(onDismissForVersion: () -> Unit): () -> Unit = {
    onDismissForVersion()
}
