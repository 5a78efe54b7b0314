/*
 * What a finished conversion returns; motionPhotoOffset equals the byte length of the appended
 * MP4.
 */
package com.obvimex.box.feature.livephoto

import android.net.Uri

data class LivePhotoConversionResult(
    val outputUri: Uri,
    val displayName: String,
    val motionPhotoOffset: Long,
    val effectiveDurationMs: Long,
    val outputPreset: LivePhotoPreset
)
