/*
 * Turns a list index into a key by passing the stored key function the item at that index.
 */
package com.obvimex.box.feature.nfc.ui

import com.obvimex.box.feature.nfc.data.model.NfcWallpaperProfile

private class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<NfcWallpaperProfile>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
