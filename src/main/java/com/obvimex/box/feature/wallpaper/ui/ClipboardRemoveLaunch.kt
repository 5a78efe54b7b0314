/*
 * Returns a lambda that launches the suspending removal for one item in the given scope each time
 * it is invoked. It is meant for use as a button callback.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obvimex.box.feature.clipboard.ClipboardMemoryItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun removeRememberedClipboard(
    coroutineScope: CoroutineScope,
    context: Context,
    item: ClipboardMemoryItem,
    items: MutableState<List<ClipboardMemoryItem>>,
    statusMessage: MutableState<String>
): () -> Unit = { coroutineScope.launch { removeRememberedClipboard(context, item, items, statusMessage) } }
