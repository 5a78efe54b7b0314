/*
 * Removes a remembered clipboard entry by its id and returns the repository's result.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import com.obvimex.box.feature.clipboard.ClipboardMemoryItem
import com.obvimex.box.feature.clipboard.ClipboardMemoryRepository

internal fun removeRememberedClipboard(context: Context, item: ClipboardMemoryItem): Boolean {
    return ClipboardMemoryRepository.remove(context, item.id)
}
