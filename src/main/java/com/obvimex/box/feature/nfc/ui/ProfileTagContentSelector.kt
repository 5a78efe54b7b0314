/*
 * Returns each profile's tag content unchanged, so profiles compare by plain string order.
 */
package com.obvimex.box.feature.nfc.ui

import com.obvimex.box.feature.nfc.data.model.NfcPopupProfile

private object ProfileTagContentSelector : (NfcPopupProfile) -> Comparable<*> {
    override fun invoke(profile: NfcPopupProfile): Comparable<*> = profile.tagContent
}
