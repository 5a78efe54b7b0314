/*
 * Wraps the suspending copy overload in a no-argument lambda. Each call of the lambda launches a
 * new coroutine in the given scope, so a click callback can start the copy without suspending.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obvimex.box.feature.clipboard.ClipboardMemoryItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun copyClipboardItem(
    coroutineScope: CoroutineScope,
    context: Context,
    item: ClipboardMemoryItem,
    items: MutableState<List<ClipboardMemoryItem>>,
    statusMessage: MutableState<String>
): () -> Unit = { coroutineScope.launch { copyClipboardItem(context, item, items, statusMessage) } }
