/*
 * Saved gallery data: the photo list and a 1-based inclusive selected range.
 */
package com.obvimex.box.feature.gallery

data class IcyGalleryState(
    val photos: List<IcyGalleryPhoto> = emptyList(),
    val startIndex: Int = 1,
    val endIndex: Int = 1,
)
