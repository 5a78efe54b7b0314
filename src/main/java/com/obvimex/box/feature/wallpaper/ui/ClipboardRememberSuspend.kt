/*
 * Stores the current system clipboard content through the repository on the IO dispatcher. It then
 * reloads the items and reports the outcome in the status message.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obvimex.box.feature.clipboard.ClipboardMemoryItem
import com.obvimex.box.feature.clipboard.ClipboardMemoryRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun rememberClipboard(
    context: Context,
    items: MutableState<List<ClipboardMemoryItem>>,
    statusMessage: MutableState<String>
) {
    // The repository returns a single Boolean, so a false result shows one combined message and
    // does not say which cause applied.
    val remembered = withContext(Dispatchers.IO) {
        ClipboardMemoryRepository.rememberCurrentClipboard(context)
    }
    // The items are refreshed even when nothing was stored, so the list always reflects the
    // repository's current state.
    refreshClipboardConfig(
        context = context,
        items = items,
        statusMessage = statusMessage,
        message = if (remembered) "已记忆当前剪切板内容" else "当前剪切板为空或系统限制读取"
    )
}
