/*
 * Loads the clipboard memory items for the config section as a suspending function of a coroutine
 * scope. It returns whatever ClipboardMemoryRepository.items gives for the held context.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context

import com.obvimex.box.feature.clipboard.ClipboardMemoryItem
import com.obvimex.box.feature.clipboard.ClipboardMemoryRepository

import kotlinx.coroutines.CoroutineScope

internal class ClipboardConfigSectionLatestItems(
    private val context: Context,
) : suspend (CoroutineScope) -> List<ClipboardMemoryItem> {

    override suspend fun invoke(scope: CoroutineScope): List<ClipboardMemoryItem> {
        return ClipboardMemoryRepository.items(context)
    }
}
