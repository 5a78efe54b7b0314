package com.obvimex.box.feature.notificationpopup.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.obvimex.box.core.media.StoredMediaResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes a stored image reference (file path or content URI) for the overlay, off the main
 * thread, subsampled to about the target size.
 */
object OverlayImageLoader {
    suspend fun loadBitmap(
        context: Context,
        reference: String,
        targetWidthPx: Int,
        targetHeightPx: Int
    ): Bitmap? = withContext(Dispatchers.IO) {
        runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            StoredMediaResolver.openInputStream(context, reference)?.use {
                BitmapFactory.decodeStream(it, null, bounds)
            }
            var sampleSize = 1
            // Halve until one more halving would drop below the target in either direction.
            while (bounds.outWidth / (sampleSize * 2) >= targetWidthPx.coerceAtLeast(1) &&
                bounds.outHeight / (sampleSize * 2) >= targetHeightPx.coerceAtLeast(1)
            ) {
                sampleSize *= 2
            }
            StoredMediaResolver.openInputStream(context, reference)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sampleSize })
            }
        }.getOrNull()
    }
}
