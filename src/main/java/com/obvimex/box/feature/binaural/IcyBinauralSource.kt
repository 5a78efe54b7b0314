/*
 * One imported media item: its content URI, display label and optional MIME type.
 */
package com.obvimex.box.feature.binaural

import android.net.Uri

data class IcyBinauralSource(
    val uri: Uri,
    val displayName: String,
    val mimeType: String?
)
