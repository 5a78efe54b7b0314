/*
 * Plays a muted, looping video as a live wallpaper. A new video arrives through the companion's
 * pushVideoUpdate, which stores the URI in a shared static and broadcasts it within the app
 * package. Each running engine's receiver passes it to setVideoUri. Engines or surfaces created
 * later read the stored URI through resolveCurrentVideoUri, which falls back to the repository's
 * wallpaper for the current condition. Each engine owns one MediaPlayer bound to its surface: it
 * is built when the surface appears, released when the surface or engine goes away, and paused or
 * resumed with visibility.
 */
package com.obvimex.box.feature.wallpaper.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.net.Uri
import android.service.wallpaper.WallpaperService
import android.util.Log
import android.view.SurfaceHolder
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.common.registerReceiverNotExported
import com.obvimex.box.feature.weather.data.local.WallpaperLocalDataSource
import com.obvimex.box.feature.weather.data.remote.WeatherRemoteDataSource
import com.obvimex.box.feature.weather.data.repository.WallpaperRepository

class VideoWallpaperService : WallpaperService() {

    /**
     * Built on first access, which only happens when resolveCurrentVideoUri finds no pending URI.
     */
    private val wallpaperRepository: WallpaperRepository by lazy {
        val prefs = SharedPreferencesManager(this)
        val localDataSource = WallpaperLocalDataSource(this)
        val remoteDataSource = WeatherRemoteDataSource(prefs)
        WallpaperRepository(localDataSource, remoteDataSource, prefs)
    }

    override fun onCreateEngine(): Engine = VideoWallpaperEngine()

    companion object {
        private const val TAG = "VideoWallpaperService"
        const val ACTION_PUSH_VIDEO_UPDATE = "com.obvimex.box.action.PUSH_WALLPAPER_VIDEO"
        const val EXTRA_VIDEO_URI = "video_uri"
        // Both fields are static, so every engine and the companion share them, and they may be
        // written from different threads.
        @Volatile
        private var lastBroadcastVideoUri: String? = null
        @Volatile
        private var pendingVideoUri: Uri? = null

        fun pushVideoUpdate(context: Context, videoUri: Uri) {
            val videoUriString = videoUri.toString()
            // Same URI already broadcast: only remember it for engines created later
            if (lastBroadcastVideoUri == videoUriString) {
                pendingVideoUri = videoUri
                return
            }
            pendingVideoUri = videoUri
            lastBroadcastVideoUri = videoUriString
            // setPackage limits delivery to receivers inside this app.
            val intent = Intent(ACTION_PUSH_VIDEO_UPDATE)
                .setPackage(context.packageName)
                .putExtra(EXTRA_VIDEO_URI, videoUriString)
            context.sendBroadcast(intent)
        }

        fun setVideo(context: Context, uri: Uri) {
            pushVideoUpdate(context, uri)
        }
    }

    private fun resolveCurrentVideoUri(): Uri? {
        // A pending URI always wins, so the repository is consulted only when none has been pushed
        // or set yet. A null result makes callers skip loading.
        return pendingVideoUri ?: wallpaperRepository.getWallpaperForCurrentCondition()?.videoUri
    }

    inner class VideoWallpaperEngine : Engine() {

        private var mediaPlayer: MediaPlayer? = null
        private var currentVideoUri: Uri? = null
        private var receiverRegistered: Boolean = false

        private val videoUpdateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Intents without the URI extra are ignored.
                val uriString = intent?.getStringExtra(EXTRA_VIDEO_URI) ?: return
                val uri = Uri.parse(uriString)
                setVideoUri(uri)
            }
        }

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            registerVideoReceiver()
        }

        override fun onDestroy() {
            unregisterVideoReceiver()
            releasePlayer()
            super.onDestroy()
        }

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            mediaPlayer = buildMediaPlayer(holder)
            // The fresh player has no data source yet, so the video must be loaded again
            currentVideoUri = null
            resolveCurrentVideoUri()?.let { setVideoUri(it) }
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            releasePlayer()
            super.onSurfaceDestroyed(holder)
        }

        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            if (visible) {
                // A null currentVideoUri means nothing was loaded yet, for example because no URI
                // resolved when the surface was created, so it retries here instead of resuming.
                if (currentVideoUri == null) {
                    resolveCurrentVideoUri()?.let { setVideoUri(it) }
                } else {
                    mediaPlayer?.start()
                }
            } else {
                mediaPlayer?.pause()
            }
        }

        fun setVideoUri(uri: Uri) {
            // After releasePlayer sets mediaPlayer to null, the same URI is loaded again rather
            // than skipped.
            if (currentVideoUri == uri && mediaPlayer != null) {
                return
            }
            // The URI is recorded before the surface checks, so a call made while no surface
            // exists is kept and replayed by onSurfaceCreated or onVisibilityChanged.
            currentVideoUri = uri
            pendingVideoUri = uri
            val holder = surfaceHolder ?: return
            val surface = holder.surface ?: return
            val player = mediaPlayer ?: buildMediaPlayer(holder).also { mediaPlayer = it }
            try {
                // reset returns the player to the idle state, where setDataSource is allowed even
                // if a video was already prepared.
                player.reset()
                player.isLooping = true
                player.setSurface(surface)
                player.setDataSource(applicationContext, uri)
                // Preparation is asynchronous. Playback begins in the prepared listener set in
                // buildMediaPlayer.
                player.prepareAsync()
            } catch (e: Exception) {
                Log.e(TAG, "Error setting wallpaper video", e)
            }
        }

        private fun buildMediaPlayer(holder: SurfaceHolder): MediaPlayer {
            return MediaPlayer().apply {
                setSurface(holder.surface)
                isLooping = true
                // Both channels are set to zero, so the wallpaper never plays sound.
                setVolume(0f, 0f)
                setOnPreparedListener {
                    isLooping = true
                    start()
                }
                setOnCompletionListener {
                    runCatching {
                        it.seekTo(0)
                        it.start()
                    }.onFailure { error ->
                        Log.e(TAG, "Error restarting wallpaper loop", error)
                    }
                }
                setOnErrorListener { _, what, extra ->
                    Log.e(TAG, "MediaPlayer error what=$what extra=$extra")
                    // Returning true marks the error as handled, which keeps MediaPlayer from
                    // calling the completion listener afterwards.
                    true
                }
            }
        }

        private fun releasePlayer() {
            mediaPlayer?.release()
            // Clearing the field makes later visibility calls no-ops and lets setVideoUri build a
            // fresh player.
            mediaPlayer = null
        }

        private fun registerVideoReceiver() {
            // The flag keeps the receiver from being registered twice.
            if (receiverRegistered) return
            val filter = IntentFilter(ACTION_PUSH_VIDEO_UPDATE)
            registerReceiverNotExported(this@VideoWallpaperService, videoUpdateReceiver, filter)
            receiverRegistered = true
        }

        private fun unregisterVideoReceiver() {
            // Unregistering a receiver that was never registered throws, so this guard matters
            // when onDestroy runs without onCreate's registration.
            if (!receiverRegistered) return
            unregisterReceiver(videoUpdateReceiver)
            receiverRegistered = false
        }
    }
}
