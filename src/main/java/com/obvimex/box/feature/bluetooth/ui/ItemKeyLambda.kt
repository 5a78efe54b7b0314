package com.obvimex.box.feature.bluetooth.ui

/** Maps a lazy-list index to the key of the item at that index. */
class ItemKeyLambda(private val key: (Any?) -> Any, private val items: List<Any>) :
    Function1<Int, Any> {
    /**
     * index must be a valid index into items. Compose requires the returned keys to be unique.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
