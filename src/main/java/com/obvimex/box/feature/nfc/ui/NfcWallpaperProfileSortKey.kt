package com.obvimex.box.feature.nfc.ui

import com.obvimex.box.feature.nfc.data.model.NfcWallpaperProfile

/**
 * For example, "icyliveXBG12" gives 12 and "other" gives Int.MAX_VALUE.
 */
object NfcWallpaperProfileSortKey {
    // Tags with a numeric suffix sort by that number; all others go last.
    operator fun invoke(profile: NfcWallpaperProfile): Comparable<*> = profile.tagContent
        .removePrefix(NfcWallpaperProfile.TAG_PREFIX)
        .toIntOrNull()
        ?: Int.MAX_VALUE
}
