/*
 * Click handler that passes the raw start and end text inputs and the status message to the
 * applyRange extension on the gallery state; no parsing or validation of the range happens here.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obvimex.box.feature.gallery.IcyGalleryState

internal class GalleryApplyRangeAction(
    private val context: Context,
    private val galleryState: MutableState<IcyGalleryState>,
    private val startInput: MutableState<String>,
    private val endInput: MutableState<String>,
    private val statusMessage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        galleryState.applyRange(context, startInput, endInput, statusMessage)
    }
}
