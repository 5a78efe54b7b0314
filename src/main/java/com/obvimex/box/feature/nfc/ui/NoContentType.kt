/*
 * Both objects ignore their argument and return null, so every item in the lazy list gets the same
 * content type.
 */
package com.obvimex.box.feature.nfc.ui

import com.obvimex.box.feature.nfc.data.model.NfcPopupProfile

/**
 * Default content type for profile items.
 */
private object NoContentType : (NfcPopupProfile) -> Any? {
    override fun invoke(profile: NfcPopupProfile): Any? {
        return null
    }
}

internal object NfcWallpaperNoContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
