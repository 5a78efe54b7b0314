/*
 * Holds the length, sample rate and data byte count of an export.
 */
package com.obvimex.box.feature.binaural

data class IcyBinauralExportResult(
    val durationMillis: Long,
    val sampleRate: Int,
    val dataBytes: Long
)
