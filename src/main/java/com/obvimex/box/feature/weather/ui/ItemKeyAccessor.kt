/*
 * Turns a per-item key function into a lookup by index; an index outside the list throws.
 */
package com.obvimex.box.feature.weather.ui

class ItemKeyAccessor(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
