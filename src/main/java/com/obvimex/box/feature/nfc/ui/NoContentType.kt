package com.obvimex.box.feature.nfc.ui

import com.obvimex.box.feature.nfc.data.model.NfcPopupProfile

/**
 * Default content type for profile items.
 */
private object NoContentType : (NfcPopupProfile) -> Any? {
    /**
     * With a null content type, every card shares one reuse pool.
     */
    override fun invoke(profile: NfcPopupProfile): Any? {
        return null
    }
}
