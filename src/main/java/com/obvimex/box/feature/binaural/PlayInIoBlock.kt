/*
 * Starts binaural playback for the context and returns the player's result unchanged.
 */
package com.obvimex.box.feature.binaural

import android.content.Context

internal class PlayInIoBlock(
    private val context: Context,
) {
    suspend operator fun invoke(): Result<Unit> = IcyBinauralPlayer.play(context)
}
