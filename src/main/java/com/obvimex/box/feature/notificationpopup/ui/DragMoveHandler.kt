package com.obvimex.box.feature.notificationpopup.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import com.obvimex.box.feature.notificationpopup.data.model.NotificationSystemControlItem

/**
 * Every move event is consumed, even when this item is not the one being dragged.
 */
internal fun DragMoveHandler(
    item: NotificationSystemControlItem,
    draggingItemId: MutableState<String?>,
    itemTops: Map<String, Float>,
    itemHeights: Map<String, Int>,
    onItemsChange: (List<NotificationSystemControlItem>) -> Unit,
    latestItems: State<List<NotificationSystemControlItem>>,
    draggingOffsetPx: MutableFloatState
): (PointerInputChange, Offset) -> Unit =
    { change: PointerInputChange, dragAmount: Offset ->
        change.consume()
        // Only the item that started the drag reacts to movement
        if (draggingItemId.value == item.id) {
            // Only the vertical delta is forwarded, so horizontal movement never affects
            // reordering.
            reorderByDrag(
                itemTops,
                itemHeights,
                onItemsChange,
                draggingItemId,
                latestItems,
                draggingOffsetPx,
                dragAmount.y
            )
        }
    }
