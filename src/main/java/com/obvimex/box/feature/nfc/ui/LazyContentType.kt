package com.obvimex.box.feature.nfc.ui

import com.obvimex.box.feature.nfc.data.model.NfcPopupProfile

/**
 * Maps each profile to its LazyColumn content type.
 */
private class LazyContentType(
    private val contentType: (NfcPopupProfile) -> Any?,
    private val items: List<NfcPopupProfile>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException, the same as for keys.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
