/*
 * Names the glyphs for music playback, like and volume controls.
 */
package com.obvimex.box.feature.notificationpopup.ui

enum class MusicControlGlyph {
    PREVIOUS,
    PLAY,
    PAUSE,
    NEXT,
    HEART_OUTLINE,
    HEART_FILLED,
    VOLUME_DOWN,
    VOLUME_UP
}
