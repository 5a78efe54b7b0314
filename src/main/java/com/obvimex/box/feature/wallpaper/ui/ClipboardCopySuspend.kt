/*
 * Runs the blocking copy on the IO dispatcher, then refreshes the item list and sets a status
 * message. The message depends on whether the copy succeeded.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obvimex.box.feature.clipboard.ClipboardMemoryItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun copyClipboardItem(
    context: Context,
    item: ClipboardMemoryItem,
    items: MutableState<List<ClipboardMemoryItem>>,
    statusMessage: MutableState<String>
) {
    // withContext resumes on the caller's dispatcher, so the refresh below updates Compose state
    // off the IO thread.
    val copied = withContext(Dispatchers.IO) {
        copyClipboardItem(context, item)
    }
    // The list is refreshed whether the copy succeeded or failed. Only the message differs.
    refreshClipboardConfig(
        context = context,
        items = items,
        statusMessage = statusMessage,
        message = if (copied) "已复制到系统剪切板" else "复制失败"
    )
}
