/*
 * Returns a drag-start callback that marks this item as the dragged one, so DragMoveHandler reacts
 * only to its moves, and zeroes the offset that reorderByDrag adds to.
 */
package com.obvimex.box.feature.notificationpopup.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.obvimex.box.feature.notificationpopup.data.model.NotificationSystemControlItem

internal fun DragStartHandler(
    item: NotificationSystemControlItem,
    draggingItemId: MutableState<String?>,
    draggingOffsetPx: MutableFloatState
): (Offset) -> Unit =
    { _: Offset ->
        draggingItemId.value = item.id
        draggingOffsetPx.floatValue = 0f
    }
