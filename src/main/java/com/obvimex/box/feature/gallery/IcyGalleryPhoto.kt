/*
 * Identifies one gallery photo and the image file it is decoded from.
 */
package com.obvimex.box.feature.gallery

data class IcyGalleryPhoto(
    val id: String,
    val filePath: String,
    val addedAtMillis: Long
)
