/*
 * Round-trips string metadata maps through Android Bundles. readMetadata normalizes what it reads,
 * but putMetadata writes the map as given.
 */
package com.obvimex.box.feature.notificationpopup.data.model

import android.os.Bundle

private const val MAX_METADATA_ENTRIES = 16
private const val MAX_METADATA_KEY_LENGTH = 40
private const val MAX_METADATA_VALUE_LENGTH = 160

/**
 * Trims keys to 40 and values to 160 characters and drops blank entries. It keeps only the first
 * entry for each truncated key and caps the result at 16 entries.
 */
internal fun Map<String, String>.normalizedMetadata(): Map<String, String> = entries
    .asSequence()
    .map { (key, value) -> key.trim().take(MAX_METADATA_KEY_LENGTH) to value.trim().take(MAX_METADATA_VALUE_LENGTH) }
    .filter { (key, value) -> key.isNotBlank() && value.isNotBlank() }
    .distinctBy { (key, _) -> key }
    .take(MAX_METADATA_ENTRIES)
    .toMap()

internal fun Bundle.putMetadata(key: String, metadata: Map<String, String>) {
    val metadataBundle = Bundle().apply {
        metadata.forEach { (entryKey, value) ->
            putString(entryKey, value)
        }
    }
    putBundle(key, metadataBundle)
}

/**
 * A missing nested bundle gives an empty map. Null string values become empty and are then
 * dropped.
 */
internal fun Bundle.readMetadata(key: String): Map<String, String> = getBundle(key)
    ?.let { metadataBundle ->
        metadataBundle.keySet().associateWith { entryKey -> metadataBundle.getString(entryKey).orEmpty() }
    }
    ?.normalizedMetadata()
    .orEmpty()
