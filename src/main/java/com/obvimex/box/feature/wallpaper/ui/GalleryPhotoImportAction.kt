/*
 * Imports the picked photo URIs through IcyGalleryRepository inside a suspend call, then lowers
 * the importing flag and reports the imported count through refreshGallery, together with the
 * gallery, range-input and status states.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.obvimex.box.feature.gallery.IcyGalleryRepository
import com.obvimex.box.feature.gallery.IcyGalleryState

internal class GalleryPhotoImportAction(
    private val context: Context,
    private val uris: List<Uri>,
    private val isImporting: MutableState<Boolean>,
    private val galleryState: MutableState<IcyGalleryState>,
    private val startInput: MutableState<String>,
    private val endInput: MutableState<String>,
    private val statusMessage: MutableState<String>
) {
    suspend operator fun invoke() {
        val importedCount = IcyGalleryRepository.importPhotos(context, uris)
        // The importing flag is reset before the refresh, whether or not any photo was imported;
        // an exception thrown by importPhotos would skip this line.
        setGalleryImporting(isImporting, false)
        // For example, 3 imported photos give the count text with 3 in it, while a count of 0
        // selects the failure text.
        val text = if (importedCount > 0) "已导入 $importedCount 张照片" else "未能导入照片"
        refreshGallery(context = context, galleryState = galleryState, startInput = startInput, endInput = endInput, statusMessage = statusMessage, statusText = text)
    }
}
