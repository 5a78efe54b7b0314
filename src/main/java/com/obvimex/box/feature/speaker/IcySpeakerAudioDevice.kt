/*
 * Describes one selectable audio device: key identifies it, and automatic defaults to false.
 */
package com.obvimex.box.feature.speaker

data class IcySpeakerAudioDevice(
    val key: String,
    val name: String,
    val typeLabel: String,
    val automatic: Boolean = false,
)
