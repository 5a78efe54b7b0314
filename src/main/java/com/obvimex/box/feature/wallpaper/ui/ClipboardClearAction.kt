/*
 * Clears the stored clipboard memory from a callback. invoke launches a coroutine in the given
 * scope, runs ClipboardMemoryRepository.clear on the IO dispatcher, then refreshes the item list
 * and status message with text chosen by the result.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.obvimex.box.feature.clipboard.ClipboardMemoryItem
import com.obvimex.box.feature.clipboard.ClipboardMemoryRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ClipboardClearAction(
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val itemsState: MutableState<List<ClipboardMemoryItem>>,
    private val statusMessageState: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        // invoke returns at once, and the clear and refresh happen later; they do not run to
        // completion if the scope is cancelled first.
        coroutineScope.launch {
            val cleared = withContext(Dispatchers.IO) {
                ClipboardMemoryRepository.clear(context)
            }
            // Runs only after clear completes, back in the scope's own context. A true result
            // shows the message that clipboard memory was cleared, and false shows the message
            // that there is nothing to clear.
            refreshClipboardConfig(
                context = context,
                items = itemsState,
                statusMessage = statusMessageState,
                message = if (cleared) {
                    "已清空剪切板记忆"
                } else {
                    "当前没有可清空的内容"
                },
            )
        }
    }
}
