/*
 * Deletes one remembered item on the IO dispatcher, then refreshes the list and shows whether the
 * deletion happened.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obvimex.box.feature.clipboard.ClipboardMemoryItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removeRememberedClipboard(
    context: Context,
    item: ClipboardMemoryItem,
    items: MutableState<List<ClipboardMemoryItem>>,
    statusMessage: MutableState<String>
) {
    // Calls the two-argument overload, which returns false when the repository had nothing to
    // remove for this id.
    val removed = withContext(Dispatchers.IO) { removeRememberedClipboard(context, item) }
    // The refresh runs in both cases, so a stale row disappears even when the removal reports
    // failure.
    refreshClipboardConfig(
        context = context,
        items = items,
        statusMessage = statusMessage,
        message = if (removed) "已删除该条记录" else "记录不存在"
    )
}
