/*
 * Inputs for one conversion: lengthSeconds must be an allowed length, and startPositionMs is where
 * the clip starts in the source video.
 */
package com.obvimex.box.feature.livephoto

import android.net.Uri

data class LivePhotoConversionRequest(
    val sourceUri: Uri,
    val preset: LivePhotoPreset,
    val coverImageUri: Uri? = null,
    val lengthSeconds: Int,
    val startPositionMs: Long = 0L
)
