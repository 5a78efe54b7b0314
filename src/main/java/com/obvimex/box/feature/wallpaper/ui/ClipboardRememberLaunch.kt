/*
 * Returns a lambda that launches the suspending rememberClipboard in the given scope on every
 * invocation. This lets it serve directly as a UI callback.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obvimex.box.feature.clipboard.ClipboardMemoryItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun rememberClipboard(
    coroutineScope: CoroutineScope,
    context: Context,
    items: MutableState<List<ClipboardMemoryItem>>,
    statusMessage: MutableState<String>
): () -> Unit = { coroutineScope.launch { rememberClipboard(context, items, statusMessage) } }
