package com.obvimex.box.feature.bluetooth.ui

/** Default lazy-list content type: every item maps to no type. */
object NullContentType : (Any?) -> Nothing? {

    /**
     * Returning null puts every item in one shared content type.
     */
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
