/*
 * Decodes a stored image on a background dispatcher and sets it as both the home and lock
 * wallpaper, reporting the outcome as a Boolean instead of throwing.
 */
package com.obvimex.box.feature.wallpaper.service

import android.app.WallpaperManager
import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log
import com.obvimex.box.core.media.StoredMediaResolver
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object WallpaperUtils {
    private const val TAG = "WallpaperUtils"

    suspend fun applyStillWallpaper(
        context: Context,
        wallpaperUri: String,
        dispatcher: CoroutineDispatcher = Dispatchers.IO
    ): Boolean = withContext(dispatcher) {
        try {
            // A null stream, a null decode result or any thrown exception each end as false, and
            // use closes the stream on every path.
            val stream = StoredMediaResolver.openInputStream(context, wallpaperUri)
                ?: return@withContext false
            stream.use { input ->
                val bitmap = BitmapFactory.decodeStream(input) ?: return@withContext false
                // A null crop hint applies the whole bitmap, and true allows the wallpaper to be
                // backed up.
                WallpaperManager.getInstance(context).setBitmap(
                    bitmap,
                    null,
                    true,
                    WallpaperManager.FLAG_SYSTEM or WallpaperManager.FLAG_LOCK
                )
            }
            true
        } catch (error: Exception) {
            Log.e(TAG, "Failed to apply still wallpaper", error)
            false
        }
    }
}
