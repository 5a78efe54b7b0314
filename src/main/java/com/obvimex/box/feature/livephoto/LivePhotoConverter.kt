package com.obvimex.box.feature.livephoto

/**
 * Missing or non-numeric metadata yields null instead of throwing.
 */
private fun android.media.MediaMetadataRetriever.metadataInt(key: Int): Int? {
    return extractMetadata(key)?.toIntOrNull()
}

private fun android.media.MediaMetadataRetriever.metadataLong(key: Int): Long? {
    return extractMetadata(key)?.toLongOrNull()
}

private fun android.media.MediaMetadataRetriever.metadataFloat(key: Int): Float? {
    return extractMetadata(key)?.toFloatOrNull()
}
