/*
 * Playback status published by the player; the defaults describe an idle player.
 */
package com.obvimex.box.feature.binaural

data class IcyBinauralPlaybackState(
    val playing: Boolean = false,
    val message: String = "等待播放"
)
