/*
 * Supplies a key function that maps every item to null.
 */
package com.obvimex.box.feature.weather.ui

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
