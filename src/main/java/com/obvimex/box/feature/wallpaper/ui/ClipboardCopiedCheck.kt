/*
 * Copies a remembered clipboard item back to the system clipboard by its id and returns the
 * repository's success flag.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import com.obvimex.box.feature.clipboard.ClipboardMemoryItem
import com.obvimex.box.feature.clipboard.ClipboardMemoryRepository

internal fun copyClipboardItem(
    context: Context,
    item: ClipboardMemoryItem
): Boolean {
    return ClipboardMemoryRepository.copyToSystemClipboard(context, item.id)
}
