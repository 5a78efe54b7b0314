/*
 * Asks IcyGalleryRepository to clear the gallery when invoked as a no-argument callback, then
 * passes a status text and the shared gallery, range-input and status states to refreshGallery.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obvimex.box.feature.gallery.IcyGalleryRepository
import com.obvimex.box.feature.gallery.IcyGalleryState

internal class GalleryClearAction(
    private val context: Context,
    private val galleryState: MutableState<IcyGalleryState>,
    private val startInput: MutableState<String>,
    private val endInput: MutableState<String>,
    private val statusMessage: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        val cleared = IcyGalleryRepository.clear(context)
        // A false result from clear selects the no-photos text instead of the cleared text.
        val text = if (cleared) "已清空冰云相册" else "当前没有照片"
        refreshGallery(context = context, galleryState = galleryState, startInput = startInput, endInput = endInput, statusMessage = statusMessage, statusText = text)
    }
}
