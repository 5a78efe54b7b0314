package com.obvimex.box.feature.nfc.ui

import com.obvimex.box.feature.nfc.data.model.NfcWallpaperProfile

/**
 * Uses the profile id as the lazy list item key. Duplicate ids within one list are not allowed.
 */
internal object ProfileIdKey : (NfcWallpaperProfile) -> Any {
    override fun invoke(it: NfcWallpaperProfile): Any = it.id
}
