/*
 * Asks the clipboard memory repository to remember the current clipboard and reports whether it
 * did. Any exception thrown by that call becomes false.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context

import com.obvimex.box.feature.clipboard.ClipboardMemoryRepository

import kotlinx.coroutines.CoroutineScope

internal class ClipboardRememberCheck(
    private val context: Context,
) : suspend (CoroutineScope) -> Boolean {

    override suspend fun invoke(scope: CoroutineScope): Boolean {
        return scope.runCatching {
            ClipboardMemoryRepository.rememberCurrentClipboard(context)
        }.getOrDefault(false)
    }
}
