/*
 * Uses a profile's tag content unchanged as its comparison key.
 */
package com.obvimex.box.feature.nfc.ui

import com.obvimex.box.feature.nfc.data.model.NfcWallpaperProfile

object NfcWallpaperProfileTagKey {
    operator fun invoke(profile: NfcWallpaperProfile): Comparable<*> = profile.tagContent
}
