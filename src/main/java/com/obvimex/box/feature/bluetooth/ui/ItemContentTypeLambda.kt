package com.obvimex.box.feature.bluetooth.ui

/** Maps a lazy-list index to the content type of the item at that index. */
class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : Function1<Int, Any?> {

    /**
     * index must be within items, or an IndexOutOfBoundsException is thrown.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
