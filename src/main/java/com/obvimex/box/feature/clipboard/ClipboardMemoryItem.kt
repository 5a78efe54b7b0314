/*
 * Immutable record of one remembered clipboard text and when it was captured.
 */
package com.obvimex.box.feature.clipboard

data class ClipboardMemoryItem(
    val id: String,
    val text: String,
    val createdAtMillis: Long
)
