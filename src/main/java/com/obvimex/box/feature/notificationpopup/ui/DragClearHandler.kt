/*
 * Returns a callback that ends a drag by setting the dragged row's id to null and its offset to
 * zero.
 */
package com.obvimex.box.feature.notificationpopup.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal fun DragClearHandler(
    draggingItemId: MutableState<String?>,
    draggingOffsetPx: MutableFloatState
): () -> Unit =
    {
        draggingItemId.value = null
        draggingOffsetPx.floatValue = 0f
    }
