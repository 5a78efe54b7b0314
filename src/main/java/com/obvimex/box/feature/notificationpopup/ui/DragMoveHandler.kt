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

/**
 * Adds dy to the dragged row's offset. Once the row's centre passes the middle of the neighbour
 * it moves towards, the two swap places and the distance the row's slot moved is taken off the
 * offset, so the row stays under the finger.
 */
internal fun reorderByDrag(
    itemTops: Map<String, Float>,
    itemHeights: Map<String, Int>,
    onItemsChange: (List<NotificationSystemControlItem>) -> Unit,
    draggingItemId: MutableState<String?>,
    latestItems: State<List<NotificationSystemControlItem>>,
    draggingOffsetPx: MutableFloatState,
    dy: Float
) {
    val id = draggingItemId.value ?: return
    draggingOffsetPx.floatValue += dy
    val items = latestItems.value
    val from = items.indexOfFirst { it.id == id }
    val top = itemTops[id] ?: return
    val height = itemHeights[id] ?: return
    val to = if (dy > 0f) from + 1 else from - 1
    if (from < 0 || to !in items.indices) return
    val neighbourId = items[to].id
    val neighbourTop = itemTops[neighbourId] ?: return
    val neighbourHeight = itemHeights[neighbourId] ?: return
    val centre = top + draggingOffsetPx.floatValue + height / 2f
    val neighbourMiddle = neighbourTop + neighbourHeight / 2f
    if (if (to > from) centre <= neighbourMiddle else centre >= neighbourMiddle) return
    // Moving down, the row ends where the neighbour's bottom was; moving up, where its top was.
    val newTop = if (to > from) neighbourTop + neighbourHeight - height else neighbourTop
    draggingOffsetPx.floatValue -= newTop - top
    onItemsChange(items.toMutableList().apply { add(to, removeAt(from)) })
}
