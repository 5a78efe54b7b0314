/*
 * Immutable value describing one audio output, its labels and enabled flag.
 */
package com.obvimex.box.feature.multiaudio

data class IcyMultiAudioOutputDevice(
    val key: String,
    val name: String,
    val typeLabel: String,
    val enabled: Boolean
)
