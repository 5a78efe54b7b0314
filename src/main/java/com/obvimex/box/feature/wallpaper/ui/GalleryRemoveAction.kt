/*
 * Removes one photo by its id through IcyGalleryRepository when invoked as a no-argument callback,
 * then hands a status text and the gallery, range-input and status states to refreshGallery.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obvimex.box.feature.gallery.IcyGalleryPhoto
import com.obvimex.box.feature.gallery.IcyGalleryRepository
import com.obvimex.box.feature.gallery.IcyGalleryState

internal class GalleryRemoveAction(
    private val context: Context,
    private val photo: IcyGalleryPhoto,
    private val galleryState: MutableState<IcyGalleryState>,
    private val startInput: MutableState<String>,
    private val endInput: MutableState<String>,
    private val statusMessage: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        val photoId = photo.id
        val removed = IcyGalleryRepository.remove(context, photoId)
        // A false result from remove selects the photo-not-found text instead of the deleted text.
        val text = if (removed) "已删除照片" else "照片不存在"
        refreshGallery(context = context, galleryState = galleryState, startInput = startInput, endInput = endInput, statusMessage = statusMessage, statusText = text)
    }
}
