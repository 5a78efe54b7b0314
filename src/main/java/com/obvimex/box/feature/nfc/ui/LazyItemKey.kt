package com.obvimex.box.feature.nfc.ui

import com.obvimex.box.feature.nfc.data.model.NfcPopupProfile

/**
 * Maps each profile to its stable LazyColumn key.
 */
private class LazyItemKey(
    private val key: (NfcPopupProfile) -> Any?,
    private val items: List<NfcPopupProfile>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
