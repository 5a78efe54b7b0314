/*
 * Turns a list index into a content type by passing the stored function the item at that position;
 * an index outside items throws from the list lookup.
 */
package com.obvimex.box.feature.nfc.ui

import com.obvimex.box.feature.nfc.data.model.NfcWallpaperProfile

private class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<NfcWallpaperProfile>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
