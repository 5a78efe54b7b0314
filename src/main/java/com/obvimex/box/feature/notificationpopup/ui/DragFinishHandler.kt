/*
 * Returns a drag-end callback that does exactly what DragClearHandler does: the dragged id becomes
 * null and the offset 0.
 */
package com.obvimex.box.feature.notificationpopup.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal fun DragFinishHandler(
    draggingItemId: MutableState<String?>,
    draggingOffsetPx: MutableFloatState
): () -> Unit =
    {
        draggingItemId.value = null
        draggingOffsetPx.floatValue = 0f
    }
