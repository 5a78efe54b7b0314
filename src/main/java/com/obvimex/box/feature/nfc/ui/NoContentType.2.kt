package com.obvimex.box.feature.nfc.ui

/**
 * Returns null for every item, so all rows share one content type.
 */
internal object NoContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
