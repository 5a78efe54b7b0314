package com.obvimex.box.feature.nfc.ui

import com.obvimex.box.feature.nfc.data.model.NfcPopupProfile

private object ProfileSortKeySelector : (NfcPopupProfile) -> Comparable<*> {
    // Sorts by the number after the tag prefix; tags without a number go last.
    override fun invoke(profile: NfcPopupProfile): Comparable<*> {
        // "icyliveX12" sorts as 12. A bare "7" also sorts as 7.
        return profile.tagContent.removePrefix(NfcPopupProfile.TAG_PREFIX).toIntOrNull() ?: Int.MAX_VALUE
    }
}
