/*
 * Plays the stored project with one prepared MediaPlayer per set side, each panned fully to one
 * ear by per-channel volume, and starts them together. play, stop and the completion callback run
 * under the object lock and share the player fields, finish counters and published state.
 * Everything is released when every started player has completed or failed, or when stop or
 * another play runs.
 */
package com.obvimex.box.feature.binaural

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object IcyBinauralPlayer {
    private val mutableState = MutableStateFlow(IcyBinauralPlaybackState())
    val state: StateFlow<IcyBinauralPlaybackState> = mutableState.asStateFlow()

    private var leftPlayer: MediaPlayer? = null
    private var rightPlayer: MediaPlayer? = null
    /**
     * These count the players started by the current play call and how many of them have finished
     * by completion or error.
     */
    private var expectedPlayers = 0
    private var completedPlayers = 0

    @Synchronized
    fun play(context: Context): Result<Unit> {
        val appContext = context.applicationContext
        val project = IcyBinauralAudioRepository.project(appContext)
        if (!project.canPlayOrExport) {
            return Result.failure(IllegalStateException("请至少导入一个声道的音频或视频"))
        }

        // Any earlier session is released before new players are built.
        stopLocked()
        return runCatching {
            // Each source is routed to a single ear via the per-channel volume.
            val nextPlayers = mutableListOf<MediaPlayer>()
            project.left?.let {
                nextPlayers += createPlayer(appContext, it, leftVolume = 1f, rightVolume = 0f)
                // Assigned before the right player is created, so that if creating it throws,
                // onFailure's stopLocked still releases the left one.
                leftPlayer = nextPlayers.last()
            }
            project.right?.let {
                nextPlayers += createPlayer(appContext, it, leftVolume = 0f, rightVolume = 1f)
            }

            expectedPlayers = nextPlayers.size
            completedPlayers = 0
            leftPlayer = if (project.left == null) null else nextPlayers.getOrNull(0)
            // With only a right source, it is the sole list entry at index 0.
            rightPlayer = if (project.left == null) nextPlayers.getOrNull(0) else nextPlayers.getOrNull(1)

            nextPlayers.forEach { player ->
                player.setOnCompletionListener { onPlayerFinished() }
                player.setOnErrorListener { _, _, _ ->
                    onPlayerFinished()
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener and each player is counted once.
                    true
                }
            }
            nextPlayers.forEach { it.start() }
            mutableState.value = IcyBinauralPlaybackState(
                playing = true,
                message = when {
                    project.left != null && project.right != null -> "左右声道同步播放中"
                    project.left != null -> "左声道播放中"
                    else -> "右声道播放中"
                }
            )
        }.onFailure { error ->
            stopLocked()
            mutableState.value = IcyBinauralPlaybackState(
                playing = false,
                message = error.localizedMessage ?: "播放失败"
            )
        }
    }

    @Synchronized
    fun stop(context: Context) {
        stopLocked()
    }

    private fun createPlayer(
        context: Context,
        source: IcyBinauralSource,
        leftVolume: Float,
        rightVolume: Float
    ): MediaPlayer =
        MediaPlayer().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            setDataSource(context, source.uri)
            setVolume(leftVolume, rightVolume)
            // The synchronous prepare blocks the calling thread while the source opens; a failure
            // throws out to play's runCatching.
            prepare()
        }

    @Synchronized
    private fun onPlayerFinished() {
        completedPlayers += 1
        // For example, with both sides set, the first finish brings the count to 1 of 2 and
        // returns; the second reaches 2 and stops.
        if (completedPlayers < expectedPlayers) return
        stopLocked()
    }

    /**
     * Callers must hold the object lock; errors from stop or release are ignored so every player
     * still gets released and the fields reset.
     */
    private fun stopLocked() {
        listOf(leftPlayer, rightPlayer).filterNotNull().distinct().forEach { player ->
            runCatching {
                if (player.isPlaying) player.stop()
            }
            runCatching { player.release() }
        }
        leftPlayer = null
        rightPlayer = null
        expectedPlayers = 0
        completedPlayers = 0
        mutableState.value = IcyBinauralPlaybackState(
            playing = false,
            message = "已停止"
        )
    }
}
