package com.obvimex.box.feature.nfc.ui

import com.obvimex.box.feature.nfc.data.model.NfcPopupProfile

/**
 * Provides stable LazyColumn keys for profile cards.
 */
private object ProfileIdKey : (NfcPopupProfile) -> Any {
    /**
     * LazyColumn rejects duplicate keys, so profile ids must be unique within the list.
     */
    override fun invoke(profile: NfcPopupProfile): Any {
        return profile.id
    }
}
