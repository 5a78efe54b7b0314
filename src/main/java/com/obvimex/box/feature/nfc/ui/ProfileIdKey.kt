/*
 * Both key selectors return the profile's id, one for popup profiles and one for wallpaper
 * profiles, so a lazy list item's key follows its profile rather than its position.
 */
package com.obvimex.box.feature.nfc.ui

import com.obvimex.box.feature.nfc.data.model.NfcPopupProfile
import com.obvimex.box.feature.nfc.data.model.NfcWallpaperProfile

/**
 * Provides stable LazyColumn keys for profile cards.
 */
private object ProfileIdKey : (NfcPopupProfile) -> Any {
    override fun invoke(profile: NfcPopupProfile): Any {
        return profile.id
    }
}

internal object NfcWallpaperProfileIdKey : (NfcWallpaperProfile) -> Any {
    override fun invoke(it: NfcWallpaperProfile): Any = it.id
}
