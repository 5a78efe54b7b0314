/*
 * Pairs a line of text with the set of moods it suits.
 */
package com.obvimex.box.feature.notificationpopup.service

internal data class ClassicalMoodLine(
    val text: String,
    val moods: Set<MusicMood>
)
