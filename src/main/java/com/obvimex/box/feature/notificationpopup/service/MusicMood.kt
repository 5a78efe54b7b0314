/*
 * Lists eight mood values, which ClassicalMoodLine uses to tag each text line.
 */
package com.obvimex.box.feature.notificationpopup.service

enum class MusicMood {
    HEALING,
    ROMANTIC,
    MELANCHOLY,
    LONELY,
    SERENE,
    GRAND,
    PASSION,
    NOSTALGIC
}
