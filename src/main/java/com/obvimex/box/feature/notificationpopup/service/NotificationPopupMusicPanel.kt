/*
 * Builds the music control card of a notification popup and tracks which media session that card
 * should control. An active-sessions listener and a per-controller callback both feed
 * updateActiveMediaController or rememberMediaController and then ask the host to re-render.
 * createControlPage turns a snapshot of the current controller into a new view tree, so any change
 * in state needs a rebuilt page. When no session is active, the play button starts a resume chain:
 * transport controls, then a MediaBrowserService connection, then synthesized media keys, with two
 * delayed follow-ups guarded by an attempt token. initialize must run before the first page is
 * built, and dispose tears down listeners, follow-ups and the browser connection.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.Rating
import android.media.browse.MediaBrowser
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.SystemClock
import android.service.media.MediaBrowserService
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.obvimex.box.core.common.queryIntentServicesCompat
import com.obvimex.box.feature.notificationpopup.data.model.MusicVisualizerStyle
import com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle
import com.obvimex.box.feature.notificationpopup.ui.MusicControlGlyph
import com.obvimex.box.feature.notificationpopup.ui.MusicControlIconDrawable

import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Keeps the controller and resume state for the popup's music card, while the host supplies the
 * context, preferences, handler, system managers and styling helpers that every view builder here
 * draws on.
 */
internal class NotificationPopupMusicPanel(
    private val host: NotificationPopupMusicPanelHost
) {
    /**
     * Read through the host on each access, so the panel never holds its own Context reference.
     */
    internal val context get() = host.context

    /**
     * The controller whose mediaControllerCallback is registered. Only updateActiveMediaController
     * replaces it and only unregisterMediaSessionListener clears it, so at most one controller
     * carries the callback at a time.
     */
    private var currentMediaController: MediaController? = null
    /**
     * Kept after its session leaves the active list, so the play button can still try this
     * controller's transport controls as a resume target.
     */
    private var lastKnownMusicController: MediaController? = null
    /**
     * In-memory mirror of the persisted package. It is never blank and never the app's own
     * package, because rememberMediaController filters both out before writing.
     */
    private var lastKnownMusicAppPackageName: String? = null
    /**
     * Uptime in milliseconds of the latest resumeLastKnownMusicPlayback call. A follow-up compares
     * its own copy against this value and stops if a newer attempt has started.
     */
    private var mediaResumeAttemptToken: Long = 0L
    /**
     * The single MediaBrowser tracked for a resume attempt. A new attempt disconnects the old one
     * first, and the connection callbacks clear this field only while it still points at their own
     * browser.
     */
    internal var mediaResumeBrowser: MediaBrowser? = null
    /**
     * Pending follow-up runnables, so dispose can remove them from the handler. Each one also
     * removes itself when it runs, so the set holds only runnables that have not fired yet.
     */
    private val mediaResumeFollowUps = linkedSetOf<Runnable>()

    /**
     * Ignores the passed state and metadata and rereads the current controller on render. Each
     * event also re-remembers the controller, which persists its package as the latest resume
     * target.
     */
    private val mediaControllerCallback = object : MediaController.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackState?) {
            currentMediaController?.let(::rememberMediaController)
            renderMediaState()
        }

        override fun onMetadataChanged(metadata: MediaMetadata?) {
            currentMediaController?.let(::rememberMediaController)
            renderMediaState()
        }
    }

    /**
     * A null list becomes empty, so when all sessions go away the current controller is cleared
     * instead of kept.
     */
    private val activeSessionsListener =
        MediaSessionManager.OnActiveSessionsChangedListener { controllers ->
            updateActiveMediaController(controllers.orEmpty())
        }

    /**
     * A blank stored package is normalized to null. Registering also runs an initial fetch, so a
     * controller may be selected before any change event arrives.
     */
    fun initialize() {
        lastKnownMusicAppPackageName = host.preferencesManager.getLastMusicAppPackageName()
            .ifBlank { null }
        registerMediaSessionListener()
    }

    /**
     * Follow-ups are cancelled before the browser is dropped, so a queued follow-up cannot open a
     * new browser connection after teardown. Errors from disconnect are swallowed.
     */
    fun dispose() {
        mediaResumeFollowUps.forEach(host.mediaHandler::removeCallbacks)
        mediaResumeFollowUps.clear()
        mediaResumeBrowser?.let { browser ->
            runCatching { browser.disconnect() }
        }
        mediaResumeBrowser = null
        unregisterMediaSessionListener()
    }

    /**
     * Returns an empty string when no controller is selected.
     */
    fun currentControllerPackageToken(): String {
        return currentMediaController?.packageName.orEmpty()
    }

    /**
     * Joins package, title, artist, numeric playback state and visualizer style with '#', for
     * example "pkg#Song#Singer#3#SPECTRUM_BARS" while playing. The string changes exactly when one
     * of those inputs changes, so comparing two signatures shows whether a rebuilt page would
     * differ in these fields. Missing parts become empty segments.
     */
    fun buildControlPoolSignature(): String {
        val controller = currentMediaController
        val metadata = controller?.metadata
        return listOf(
            controller?.packageName.orEmpty(),
            metadata?.getString(MediaMetadata.METADATA_KEY_TITLE).orEmpty(),
            metadata?.getString(MediaMetadata.METADATA_KEY_ARTIST).orEmpty(),
            controller?.playbackState?.state?.toString().orEmpty(),
            host.currentMusicVisualizerStyle().name
        ).joinToString("#")
    }

    /**
     * Reads the controller once and bakes the values into views and click lambdas. Buffering
     * counts as playing, so the pause glyph shows while a stream loads.
     */
    fun createControlPage(visualStyle: NotificationPopupVisualStyle): View {
        val controller = currentMediaController
        val metadata = controller?.metadata
        val isPlaying = controller?.playbackState?.state == PlaybackState.STATE_PLAYING ||
            controller?.playbackState?.state == PlaybackState.STATE_BUFFERING
        // The play button stays usable without a live session as long as a remembered controller
        // or a stored package exists, which routes the tap to the resume chain.
        val canResumeLastKnownMusic = controller != null || canResumeLastKnownMusicPlayback()
        val title = metadata?.getString(MediaMetadata.METADATA_KEY_TITLE)
            ?.takeIf { it.isNotBlank() }
        val artist = metadata?.getString(MediaMetadata.METADATA_KEY_ARTIST)
            ?.takeIf { it.isNotBlank() }
        // The app icon appears only when a controller supplies a non-blank title or artist, so the
        // idle placeholder card has no icon and the text column starts at the card edge.
        val hasTrackInfo = controller != null && (title?.isNotBlank() == true || artist?.isNotBlank() == true)
        // A missing or blank title shows a fixed placeholder string.
        val resolvedTitle = title ?: "暂无系统音乐"
        // The artist line falls back first to the controller app's display name, resolved from an
        // empty package when there is no controller, and then to a fixed placeholder when that
        // name is blank.
        val resolvedArtist = artist ?: host.resolveAppName(controller?.packageName.orEmpty())
            .takeIf { it.isNotBlank() }
            ?: "等待媒体会话"
        val appIcon = if (hasTrackInfo) {
            host.resolveAppIcon(controller?.packageName.orEmpty())
        } else {
            null
        }
        val visualizerStyle = host.currentMusicVisualizerStyle()
        // The lyric line is computed once per build. It rotates with uptime, so a later rebuild
        // may show a different line even for the same track.
        val lyricText = extractLiveLyric(controller)
        val isFavorited = isCurrentTrackFavorited(metadata)

        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Builds the outer card: a vertical stack of header, marquee line and a two-row button
            // grid.
            background = host.createMusicCardBackground(visualStyle)
            setPadding(
                host.dp(14),
                host.dp(12),
                host.dp(14),
                host.dp(10)
            )
            // The card is tappable only with a controller. A tap opens the session's activity and
            // then collapses the popup to its bar.
            isClickable = controller != null
            isFocusable = controller != null
            setOnClickListener {
                controller?.let {
                    host.launchNotificationDestination(
                        it.packageName,
                        it.sessionActivity
                    )
                    host.collapseToBar()
                }
            }
        }
        content.addView(
            createMusicHeaderBlock(
                visualStyle = visualStyle,
                appIcon = appIcon,
                title = resolvedTitle,
                artist = resolvedArtist,
                visualizerStyle = visualizerStyle,
                isPlaying = isPlaying
            )
        )
        // The marquee line sits 6 dp below the header, but createMarqueeText also shifts it up by
        // a fixed pixel amount.
        content.addView(
            createMarqueeText(lyricText, visualStyle),
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = host.dp(6)
            }
        )
        // Top row holds transport controls and bottom row holds favorite and volume. Every button
        // except play is disabled without a controller.
        content.addView(
            createCompactMusicControlButtonGrid(
                topButtons = listOf(
                    createCompactMusicIconControlButton(
                        visualStyle = visualStyle,
                        glyph = MusicControlGlyph.PREVIOUS,
                        enabled = controller != null,
                        persistentSelected = false,
                        onClick = { controller?.transportControls?.skipToPrevious() }
                    ),
                    createCompactMusicIconControlButton(
                        visualStyle = visualStyle,
                        glyph = if (isPlaying) MusicControlGlyph.PAUSE else MusicControlGlyph.PLAY,
                        enabled = canResumeLastKnownMusic,
                        persistentSelected = false,
                        onClick = {
                            if (isPlaying) {
                                // isPlaying and controller were captured when the page was built,
                                // so a tap acts on that snapshot even if playback changed since
                                // then.
                                controller?.transportControls?.pause()
                            } else if (controller != null) {
                                controller.transportControls.play()
                            } else {
                                // With no live controller, the tap starts the multi-step resume
                                // chain instead of a single play call.
                                resumeLastKnownMusicPlayback()
                            }
                        }
                    ),
                    createCompactMusicIconControlButton(
                        visualStyle = visualStyle,
                        glyph = MusicControlGlyph.NEXT,
                        enabled = controller != null,
                        persistentSelected = false,
                        onClick = { controller?.transportControls?.skipToNext() }
                    )
                ),
                bottomButtons = listOf(
                    createCompactMusicIconControlButton(
                        visualStyle = visualStyle,
                        glyph = if (isFavorited) MusicControlGlyph.HEART_FILLED else MusicControlGlyph.HEART_OUTLINE,
                        enabled = controller != null,
                        persistentSelected = visualStyle == NotificationPopupVisualStyle.CLASSIC && isFavorited,
                        onClick = {
                            controller?.let { toggleCurrentTrackFavorite(it) }
                        }
                    ),
                    createCompactMusicIconControlButton(
                        visualStyle = visualStyle,
                        glyph = MusicControlGlyph.VOLUME_DOWN,
                        enabled = controller != null,
                        persistentSelected = false,
                        onClick = { adjustMusicVolume(AudioManager.ADJUST_LOWER) }
                    ),
                    createCompactMusicIconControlButton(
                        visualStyle = visualStyle,
                        glyph = MusicControlGlyph.VOLUME_UP,
                        enabled = controller != null,
                        persistentSelected = false,
                        onClick = { adjustMusicVolume(AudioManager.ADJUST_RAISE) }
                    )
                ),
                topMarginDp = 8
            )
        )
        return content
    }

    /**
     * Registers with the host service's component. Any exception, such as missing
     * notification-listener access, is logged and ignored, and the initial fetch still runs and
     * falls back to an empty list.
     */
    private fun registerMediaSessionListener() {
        val component = ComponentName(context, host.service::class.java)
        runCatching {
            host.mediaSessionManager.addOnActiveSessionsChangedListener(
                activeSessionsListener,
                component,
                host.mediaHandler
            )
        }.onFailure { throwable ->
            Log.w(TAG, "Unable to observe active media sessions", throwable)
        }
        // Seeds the current controller right away instead of waiting for the first change event.
        updateActiveMediaController(fetchActiveMediaControllers())
    }

    /**
     * The callback is removed before the field is nulled. The remembered controller and package
     * survive, so resume still works after the listener is gone.
     */
    private fun unregisterMediaSessionListener() {
        runCatching {
            host.mediaSessionManager.removeOnActiveSessionsChangedListener(activeSessionsListener)
        }
        currentMediaController?.unregisterCallback(mediaControllerCallback)
        currentMediaController = null
    }

    /**
     * Any failure yields an empty list, which clears the selection when passed to
     * updateActiveMediaController.
     */
    internal fun fetchActiveMediaControllers(): List<MediaController> {
        val component = ComponentName(context, host.service::class.java)
        return runCatching {
            host.mediaSessionManager.getActiveSessions(component)
        }.onFailure { throwable ->
            Log.w(TAG, "Unable to fetch active media sessions", throwable)
        }.getOrDefault(emptyList())
    }

    /**
     * maxByOrNull keeps the first of several equal scores. If the winner has the same session
     * token as the current controller, or both are null, the callback is not registered again and
     * only remember and render run. Otherwise the callback moves from the old controller to the
     * new one on the host's media handler.
     */
    internal fun updateActiveMediaController(controllers: List<MediaController>) {
        val selected = controllers.maxByOrNull(::scoreMediaController)
        if (currentMediaController?.sessionToken == selected?.sessionToken) {
            selected?.let(::rememberMediaController)
            renderMediaState()
            return
        }
        currentMediaController?.unregisterCallback(mediaControllerCallback)
        currentMediaController = selected
        selected?.registerCallback(mediaControllerCallback, host.mediaHandler)
        selected?.let(::rememberMediaController)
        renderMediaState()
    }

    /**
     * The controller is always kept in memory, even when it belongs to this app. Only a non-blank
     * package from another app is stored as the persisted resume target.
     */
    internal fun rememberMediaController(controller: MediaController) {
        lastKnownMusicController = controller
        val packageName = controller.packageName
            .takeIf { it.isNotBlank() }
            ?.takeIf { it != context.packageName }
        if (packageName != null) {
            lastKnownMusicAppPackageName = packageName
            host.preferencesManager.setLastMusicAppPackageName(packageName)
        }
    }

    /**
     * Scores a controller by playback state so the most active session wins. For example, a
     * playing session scores 40 and beats a paused one with metadata at 20. A paused session
     * without metadata scores 12 and loses to one skipping tracks at 18. A stopped session with
     * metadata scores 10, and one with neither scores 0.
     */
    private fun scoreMediaController(controller: MediaController): Int {
        val playbackState = controller.playbackState?.state
        val hasMetadata = controller.metadata != null
        return when (playbackState) {
            PlaybackState.STATE_PLAYING -> 40
            PlaybackState.STATE_BUFFERING -> 30
            PlaybackState.STATE_CONNECTING -> 24
            PlaybackState.STATE_PAUSED -> if (hasMetadata) 20 else 12
            PlaybackState.STATE_SKIPPING_TO_NEXT, PlaybackState.STATE_SKIPPING_TO_PREVIOUS -> 18
            else -> if (hasMetadata) 10 else 0
        }
    }

    /**
     * The only way the panel tells the host that the card content may have changed.
     */
    private fun renderMediaState() {
        host.onMediaStateChanged()
    }

    /**
     * The row holds an optional 58 dp icon, a text column with weight 1 that takes the leftover
     * width, and a visualizer fixed at 104×48 dp.
     */
    private fun createMusicHeaderBlock(
        visualStyle: NotificationPopupVisualStyle,
        appIcon: Drawable?,
        title: String?,
        artist: String?,
        visualizerStyle: MusicVisualizerStyle,
        isPlaying: Boolean
    ): View {
        val hasAppIcon = appIcon != null
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = host.dp(68)
            if (hasAppIcon) {
                addView(
                    host.createPlainAppIconContainer(
                        appIcon,
                        58,
                        48,
                        null
                    ),
                    LinearLayout.LayoutParams(
                        host.dp(58),
                        host.dp(58)
                    ).apply {
                        marginEnd = host.dp(6)
                    }
                )
            }
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(
                        TextView(context).apply {
                            text = title
                            setTextColor(host.primaryTextColor(visualStyle))
                            textSize = 17f
                            typeface = Typeface.DEFAULT_BOLD
                            maxLines = 1
                            ellipsize = TextUtils.TruncateAt.END
                        }
                    )
                    addView(
                        TextView(context).apply {
                            text = artist
                            setTextColor(host.secondaryTextColor(visualStyle))
                            textSize = 14f
                            maxLines = 1
                            ellipsize = TextUtils.TruncateAt.END
                        },
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            topMargin = host.dp(4)
                        }
                    )
                },
                LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                ).apply {
                    // The extra start margin applies only when an icon precedes the column, so the
                    // idle card text stays flush with the padding.
                    marginStart = if (hasAppIcon) host.dp(4) else 0
                }
            )
            addView(
                MusicVisualizerView(
                    context = context,
                    visualizerStyle = visualizerStyle,
                    visualStyle = visualStyle,
                    isPlaying = isPlaying
                ).apply {
                    // These offsets are raw pixels, not dp, so the visible shift varies with
                    // screen density.
                    translationX = -5f
                    translationY = 5f
                },
                LinearLayout.LayoutParams(
                    host.dp(104),
                    host.dp(48)
                ).apply {
                    marginStart = host.dp(8)
                }
            )
        }
    }

    /**
     * Classic style uses a translucent black, and every other style uses a translucent dark
     * blue-grey.
     */
    private fun createMarqueeText(text: String?, style: NotificationPopupVisualStyle): View {
        return TextView(context).apply {
            setTextColor(
                when (style) {
                    NotificationPopupVisualStyle.CLASSIC -> Color.parseColor("#8A000000")
                    else -> Color.parseColor("#B0202430")
                }
            )
            textSize = 13f
            this.text = text
            setSingleLine(true)
            // A repeat limit of -1 makes the marquee scroll forever.
            this.marqueeRepeatLimit = -1
            ellipsize = TextUtils.TruncateAt.MARQUEE
            // A TextView only runs its marquee while selected, so without this line the text would
            // be ellipsized instead of scrolling.
            isSelected = true
            isHorizontalFadingEdgeEnabled = true
            setHorizontallyScrolling(true)
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            gravity = Gravity.CENTER_HORIZONTAL
            // Raw pixel offset that pulls the line upward toward the header.
            translationY = -16f
        }
    }

    /**
     * Each button gets width 0 and weight 1, so with weightSum equal to the count all buttons
     * share the row equally. Buttons after the first add an 8 dp start gap.
     */
    private fun createUniformControlButtonRow(
        buttons: List<View>,
        topMarginDp: Int,
        buttonHeightDp: Int = 52
    ): View {
        val buttonHeightPx = host.dp(buttonHeightDp)
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            weightSum = buttons.size.toFloat()
            clipToPadding = false
            buttons.forEachIndexed { index, button ->
                addView(
                    button,
                    LinearLayout.LayoutParams(
                        0,
                        buttonHeightPx,
                        1f
                    ).apply {
                        if (index > 0) {
                            marginStart = host.dp(8)
                        }
                    }
                )
            }
            // The row carries its own layout params. A parent that calls addView without params
            // keeps this height and top margin.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                buttonHeightPx
            ).apply {
                topMargin = host.dp(topMarginDp)
            }
        }
    }

    /**
     * Same uniform row with a fixed height of 38 dp.
     */
    private fun createCompactMusicControlButtonRow(
        buttons: List<View>,
        topMarginDp: Int
    ): View {
        return createUniformControlButtonRow(buttons, topMarginDp, buttonHeightDp = 38)
    }

    /**
     * Stacks two rows with an 8 dp gap between them. The grid also sets its own params, so a plain
     * addView in createControlPage keeps the top margin.
     */
    private fun createCompactMusicControlButtonGrid(
        topButtons: List<View>,
        bottomButtons: List<View>,
        topMarginDp: Int
    ): View {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(createCompactMusicControlButtonRow(topButtons, topMarginDp = 0))
            addView(createCompactMusicControlButtonRow(bottomButtons, topMarginDp = 8))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = host.dp(topMarginDp)
            }
        }
    }

    /**
     * Each button owns one icon drawable whose tint changes in place, while its background
     * drawable is swapped for each visual state. A disabled button is dimmed to 62% alpha and gets
     * no touch or click listener.
     */
    private fun createCompactMusicIconControlButton(
        visualStyle: NotificationPopupVisualStyle,
        glyph: MusicControlGlyph,
        enabled: Boolean,
        persistentSelected: Boolean,
        onClick: () -> Unit
    ): View {
        val buttonSize = host.dp(40)
        val iconDrawable = MusicControlIconDrawable(
            glyph,
            resolveMusicControlButtonIconTint(visualStyle, enabled, persistentSelected, pressed = false)
        )
        return FrameLayout(context).apply {
            minimumHeight = buttonSize
            minimumWidth = buttonSize
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                buttonSize
            )
            background = createMusicControlButtonBackground(
                visualStyle = visualStyle,
                enabled = enabled,
                persistentSelected = persistentSelected,
                pressed = false
            )
            // The outline comes from the rounded background, and clipping to it keeps the pressed
            // fill and the icon inside the rounded shape.
            outlineProvider = ViewOutlineProvider.BACKGROUND
            clipToOutline = true
            alpha = if (enabled) 1f else 0.62f
            isClickable = enabled
            isFocusable = enabled
            addView(
                ImageView(context).apply {
                    setImageDrawable(iconDrawable)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                },
                FrameLayout.LayoutParams(
                    host.dp(20),
                    host.dp(20),
                    Gravity.CENTER
                )
            )
            if (enabled) {
                // Shared by all touch events of this button. Each event first cancels any pending
                // reset, so a fast second press is not reverted by the previous release.
                var resetPressedState: Runnable? = null
                setOnTouchListener { view, event ->
                    resetPressedState?.let(view::removeCallbacks)
                    when (event.actionMasked) {
                        MotionEvent.ACTION_DOWN -> {
                            applyMusicControlButtonVisualState(
                                view = view,
                                iconDrawable = iconDrawable,
                                visualStyle = visualStyle,
                                enabled = true,
                                persistentSelected = persistentSelected,
                                pressed = true
                            )
                            view.animate()
                                .scaleX(0.96f)
                                .scaleY(0.96f)
                                .setDuration(70L)
                                .start()
                        }

                        // The unpressed look comes back after 36 ms, so even a very quick tap
                        // shows its pressed state briefly.
                        MotionEvent.ACTION_UP -> {
                            resetPressedState = Runnable {
                                applyMusicControlButtonVisualState(
                                    view = view,
                                    iconDrawable = iconDrawable,
                                    visualStyle = visualStyle,
                                    enabled = true,
                                    persistentSelected = persistentSelected,
                                    pressed = false
                                )
                            }
                            view.postDelayed(resetPressedState, 36L)
                            view.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(120L)
                                .start()
                        }

                        // A cancelled gesture, such as a scroll taking over, restores the look
                        // right away without a delay.
                        MotionEvent.ACTION_CANCEL -> {
                            applyMusicControlButtonVisualState(
                                view = view,
                                iconDrawable = iconDrawable,
                                visualStyle = visualStyle,
                                enabled = true,
                                persistentSelected = persistentSelected,
                                pressed = false
                            )
                            view.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(120L)
                                .start()
                        }
                    }
                    // Returning false leaves the event unconsumed, so the view's own handling
                    // still runs and the click listener fires.
                    false
                }
                setOnClickListener { onClick() }
            }
        }
    }

    /**
     * Replaces the background with a new drawable and retints the shared icon, so both always
     * reflect the same state.
     */
    private fun applyMusicControlButtonVisualState(
        view: View,
        iconDrawable: MusicControlIconDrawable,
        visualStyle: NotificationPopupVisualStyle,
        enabled: Boolean,
        persistentSelected: Boolean,
        pressed: Boolean
    ) {
        view.background = createMusicControlButtonBackground(
            visualStyle = visualStyle,
            enabled = enabled,
            persistentSelected = persistentSelected,
            pressed = pressed
        )
        iconDrawable.tintColor = resolveMusicControlButtonIconTint(
            visualStyle = visualStyle,
            enabled = enabled,
            persistentSelected = persistentSelected,
            pressed = pressed
        )
    }

    /**
     * Pressed, or persistently selected in classic style, gives a solid black highlight. Classic
     * style otherwise uses white, or a light grey when disabled. For example, a favorited classic
     * heart stays black when not pressed, while other styles fall through to the host's control
     * background.
     */
    private fun createMusicControlButtonBackground(
        visualStyle: NotificationPopupVisualStyle,
        enabled: Boolean,
        persistentSelected: Boolean,
        pressed: Boolean
    ): Drawable {
        val highlighted = enabled && (pressed || (persistentSelected && visualStyle == NotificationPopupVisualStyle.CLASSIC))
        return when {
            highlighted -> host.createClassicCardBackground(
                Color.BLACK,
                Color.BLACK
            )

            visualStyle == NotificationPopupVisualStyle.CLASSIC -> host.createClassicCardBackground(
                if (enabled) Color.WHITE else Color.parseColor("#EEF0F4"),
                if (enabled) Color.parseColor("#14000000") else Color.parseColor("#12000000")
            )

            else -> host.createControlButtonBackground(
                visualStyle,
                enabled,
                false
            )
        }
    }

    /**
     * Mirrors the background rule, giving white on the black highlight, secondary text color when
     * disabled and primary text color otherwise.
     */
    private fun resolveMusicControlButtonIconTint(
        visualStyle: NotificationPopupVisualStyle,
        enabled: Boolean,
        persistentSelected: Boolean,
        pressed: Boolean
    ): Int {
        return when {
            !enabled -> host.secondaryTextColor(visualStyle)
            pressed || (persistentSelected && visualStyle == NotificationPopupVisualStyle.CLASSIC) -> Color.WHITE
            else -> host.primaryTextColor(visualStyle)
        }
    }

    /**
     * True if any resume target exists: a remembered controller in memory or a non-blank stored
     * package.
     */
    private fun canResumeLastKnownMusicPlayback(): Boolean {
        return lastKnownMusicController != null || !resolveLastKnownMusicAppPackageName().isNullOrBlank()
    }

    /**
     * The in-memory package wins, and preferences are read only when it is missing or blank. The
     * result is null when neither has a value.
     */
    private fun resolveLastKnownMusicAppPackageName(): String? {
        return lastKnownMusicAppPackageName?.takeIf { it.isNotBlank() }
            ?: host.preferencesManager.getLastMusicAppPackageName()
                .takeIf { it.isNotBlank() }
    }

    /**
     * Runs all three attempts at once, not as alternatives: a controller play, a browser
     * connection and a PLAY key. The follow-ups at 180 ms and 620 ms then retry if playback still
     * looks inactive. The new token makes follow-ups from any earlier tap stale.
     */
    internal fun resumeLastKnownMusicPlayback() {
        val preferredPackage = resolveLastKnownMusicAppPackageName()
        val attemptToken = SystemClock.uptimeMillis().also { mediaResumeAttemptToken = it }
        tryResumeMediaControllerForPackage(preferredPackage)
        tryResumeViaMediaBrowserService(preferredPackage)
        dispatchMediaResumeKey(KeyEvent.KEYCODE_MEDIA_PLAY)
        scheduleMusicPlaybackResumeFollowUp(
            requestToken = attemptToken,
            preferredPackage = preferredPackage,
            allowMediaBrowserFallback = true,
            delayMs = 180L
        )
        scheduleMusicPlaybackResumeFollowUp(
            requestToken = attemptToken,
            preferredPackage = preferredPackage,
            allowMediaBrowserFallback = true,
            delayMs = 620L
        )
    }

    /**
     * Each follow-up re-checks two things before acting: whether it is still the latest attempt,
     * and whether the current controller already reports active playback.
     */
    private fun scheduleMusicPlaybackResumeFollowUp(
        requestToken: Long,
        preferredPackage: String?,
        allowMediaBrowserFallback: Boolean,
        delayMs: Long
    ) {
        val runnable = object : Runnable {
            override fun run() {
                // Removed first so the set only ever holds runnables that are still pending.
                mediaResumeFollowUps.remove(this)
                // A newer resume attempt or already-active playback makes this follow-up obsolete.
                if (mediaResumeAttemptToken != requestToken || isMusicPlaybackActive()) {
                    return
                }
                // If no controller took the play command and playback is still inactive, the
                // follow-up retries the browser path when a package is known. It then sends
                // PLAY_PAUSE instead of the PLAY key the first attempt used.
                if (!tryResumeMediaControllerForPackage(preferredPackage) && !isMusicPlaybackActive()) {
                    if (allowMediaBrowserFallback && !preferredPackage.isNullOrBlank()) {
                        tryResumeViaMediaBrowserService(preferredPackage)
                    }
                    dispatchMediaResumeKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
                }
            }
        }
        // Tracked before posting, so dispose can cancel it at any point.
        mediaResumeFollowUps += runnable
        host.mediaHandler.postDelayed(runnable, delayMs)
    }

    /**
     * Looks first for an active session from the preferred package. If none matches, or no package
     * is known, it takes the best-scored session of any package. It returns true when play() did
     * not throw, which does not mean playback actually started.
     */
    private fun tryResumeMediaControllerForPackage(preferredPackage: String?): Boolean {
        val controllers = fetchActiveMediaControllers()
        val activeMatch = preferredPackage
            ?.let { target ->
                controllers.firstOrNull { controller -> controller.packageName == target }
            }
            ?: controllers.maxByOrNull(::scoreMediaController)

        activeMatch?.let { controller ->
            updateActiveMediaController(controllers)
            rememberMediaController(controller)
            return runCatching {
                controller.transportControls.play()
                true
            }.onFailure { error ->
                Log.w(TAG, "Unable to resume media controller for ${controller.packageName}", error)
            }.getOrDefault(false)
        }

        // Reached only when no session is active at all. The remembered controller is used if its
        // package matches the preference or no preference exists.
        lastKnownMusicController
            ?.takeIf { controller ->
                preferredPackage == null || controller.packageName == preferredPackage
            }
            ?.let { controller ->
                return runCatching {
                    controller.transportControls.play()
                    true
                }.onFailure { error ->
                    Log.w(TAG, "Unable to resume remembered media controller", error)
                }.getOrDefault(false)
            }

        return false
    }

    /**
     * Returns false without a package or a matching MediaBrowserService. Otherwise it returns true
     * once connect() is called without throwing, before the connection succeeds. Playback itself
     * starts later in onConnected.
     */
    private fun tryResumeViaMediaBrowserService(preferredPackage: String?): Boolean {
        if (preferredPackage.isNullOrBlank()) {
            return false
        }
        val serviceInfo = host.packageManager
            .queryIntentServicesCompat(
                Intent(MediaBrowserService.SERVICE_INTERFACE).setPackage(preferredPackage)
            )
            .firstOrNull()
            ?.serviceInfo
            ?: return false

        // Drops any earlier attempt's browser so only one connection is pending at a time.
        mediaResumeBrowser?.let { browser ->
            runCatching { browser.disconnect() }
        }

        val component = ComponentName(serviceInfo.packageName, serviceInfo.name)
        // The callback object must exist before the MediaBrowser that takes it, so it reaches its
        // browser through this reference set just after construction.
        var browserRef: MediaBrowser? = null
        val callback = object : MediaBrowser.ConnectionCallback() {
            // With a session token, it plays through a fresh MediaController. Without a token, or
            // if that call throws, it falls back to a PLAY media key.
            override fun onConnected() {
                val connectedBrowser = browserRef ?: return
                runCatching {
                    connectedBrowser.sessionToken?.let { token ->
                        MediaController(context, token).transportControls.play()
                    } ?: dispatchMediaResumeKey(KeyEvent.KEYCODE_MEDIA_PLAY)
                }.onFailure { error ->
                    Log.w(TAG, "Unable to resume via media browser service $preferredPackage", error)
                    dispatchMediaResumeKey(KeyEvent.KEYCODE_MEDIA_PLAY)
                }
            }

            override fun onConnectionFailed() {
                Log.w(TAG, "Media browser service connection failed for $preferredPackage")
                // The identity check stops a late callback from an older browser from clearing a
                // newer attempt's field.
                if (mediaResumeBrowser === browserRef) {
                    mediaResumeBrowser = null
                }
            }

            override fun onConnectionSuspended() {
                if (mediaResumeBrowser === browserRef) {
                    mediaResumeBrowser = null
                }
            }
        }
        // Null root hints are passed to the browser service.
        val browser = MediaBrowser(context, component, callback, null)
        browserRef = browser
        mediaResumeBrowser = browser
        return runCatching {
            browser.connect()
            true
        }.onFailure { error ->
            Log.w(TAG, "Unable to connect media browser service for $preferredPackage", error)
            if (mediaResumeBrowser === browser) {
                mediaResumeBrowser = null
            }
        }.getOrDefault(false)
    }

    /**
     * Sends a down and up pair that share one downTime, with the up stamped slightly later, as one
     * key press. Returns true when both dispatch calls return without throwing.
     */
    private fun dispatchMediaResumeKey(keyCode: Int): Boolean {
        return runCatching {
            val downTime = SystemClock.uptimeMillis()
            host.audioManager.dispatchMediaKeyEvent(
                KeyEvent(downTime, downTime, KeyEvent.ACTION_DOWN, keyCode, 0)
            )
            host.audioManager.dispatchMediaKeyEvent(
                KeyEvent(downTime, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0)
            )
            true
        }.onFailure { error ->
            Log.w(TAG, "Unable to dispatch media resume key $keyCode", error)
        }.getOrDefault(false)
    }

    /**
     * Only looks at the current controller. Connecting counts as active here, so a follow-up stops
     * retrying once a session starts connecting.
     */
    private fun isMusicPlaybackActive(): Boolean {
        return when (currentMediaController?.playbackState?.state) {
            PlaybackState.STATE_PLAYING,
            PlaybackState.STATE_BUFFERING,
            PlaybackState.STATE_CONNECTING -> true

            else -> false
        }
    }

    /**
     * Returns a line picked from NotificationPopupMusicMoodResolver.classicalMoodLines, not the
     * track's lyric. Title, artist, album, package and up to six lyric candidates, with
     * notification text first, form the text that infer reads to choose a mood. Lines tagged with
     * that mood are preferred, then all lines, and a fixed line is returned if the table is empty.
     */
    private fun extractLiveLyric(controller: MediaController?): String {
        val metadata = controller?.metadata
        val packageName = controller?.packageName.orEmpty()
        val title = metadata?.getString(MediaMetadata.METADATA_KEY_TITLE).orEmpty()
        val artist = metadata?.getString(MediaMetadata.METADATA_KEY_ARTIST).orEmpty()
        val album = metadata?.getString(MediaMetadata.METADATA_KEY_ALBUM).orEmpty()
        val lyricCandidates = (
            extractLyricCandidatesFromNotifications(packageName) +
                extractLyricCandidatesFromMetadata(metadata, packageName)
            ).take(6)
        val moodSource = buildString {
            append(title)
            append(" ")
            append(artist)
            append(" ")
            append(album)
            append(" ")
            append(packageName)
            append(" ")
            append(lyricCandidates.joinToString(" "))
        }
        val mood = NotificationPopupMusicMoodResolver.infer(moodSource)
        val candidateLines = NotificationPopupMusicMoodResolver.classicalMoodLines
            .filter { it.moods.contains(mood) }
            .ifEmpty { NotificationPopupMusicMoodResolver.classicalMoodLines }
            .ifEmpty { return "「暮色沉沉楚天阔」" }
        // The seed goes up by one every 2200 ms of uptime, so rebuilds over time step through the
        // candidates. For example, with 5 candidates, seed 1000 and a hash part of 12, index =
        // 1012 mod 5 = 2. The Int hash sum may wrap, but it is widened to Long before
        // absoluteValue, so mod always gives an index within the list.
        val rotationSeed = SystemClock.uptimeMillis() / 2200L
        val lineIndex = (
            rotationSeed +
                (
                    packageName.hashCode() * 31 +
                        title.hashCode() * 17 +
                        artist.hashCode() * 13 +
                        mood.ordinal
                    ).toLong().absoluteValue
            ).mod(candidateLines.size)
        return "「${candidateLines[lineIndex].text}」"
    }

    /**
     * For each key, both getText and getString are tried, so one value can be added twice.
     * Duplicates are kept, and only the first six candidates overall matter, since the order of
     * the key list decides what survives the cut.
     */
    private fun extractLyricCandidatesFromMetadata(
        metadata: MediaMetadata?,
        packageName: String
    ): List<String> {
        return buildList {
            if (metadata == null) return@buildList
            lyricMetadataKeysForPackage(packageName).forEach { key ->
                metadata.getText(key)?.toString()?.let(::add)
                metadata.getString(key)?.let(::add)
            }
            // The description, display description and subtitle come after all lyric keys, so they
            // count only if fewer than six earlier candidates were found.
            metadata.description.description?.toString()?.let(::add)
            metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION)?.let(::add)
            metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE)?.let(::add)
        }
    }

    /**
     * Uses only notifications from the controller's package, newest first. Each one adds its
     * ticker, text and subtext, and null fields are dropped.
     */
    private fun extractLyricCandidatesFromNotifications(packageName: String?): List<String> {
        if (packageName.isNullOrBlank()) return emptyList()
        return host.activeNotificationsSnapshot()
            .asSequence()
            .filter { it.packageName == packageName }
            .sortedByDescending { it.postTime }
            .flatMap { statusBarNotification ->
                val notification = statusBarNotification.notification
                val extras = notification.extras
                sequenceOf(
                    notification.tickerText?.toString(),
                    extras.getCharSequence(Notification.EXTRA_TEXT)?.toString(),
                    extras.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString()
                )
            }
            .filterNotNull()
            .toList()
    }

    /**
     * Package-specific keys come before the generic ones, so a match for the active app's own key
     * wins a place among the first six candidates. Unknown packages use only the generic list.
     */
    private fun lyricMetadataKeysForPackage(packageName: String): List<String> {
        val generic = listOf(
            METADATA_KEY_LYRIC_FALLBACK,
            "lyric",
            "lyrics",
            "current_lyric",
            "currentLyric",
            "lyric_line",
            "lyricLine",
            "android.media.metadata.LYRICS"
        )
        val preferred = when (packageName) {
            PACKAGE_QQ_MUSIC -> listOf(
                "qqmusic.lyric",
                "qqmusic_lyric",
                "qqmusic.current_lyric",
                "lyric_content"
            )

            PACKAGE_KUGOU -> listOf(
                "kugou.lyric",
                "kugou_lyric",
                "currentLyrics",
                "lyrics_line"
            )

            PACKAGE_KUWO -> listOf(
                "kuwo.lyric",
                "kuwo_lyric",
                "kuwo.current_lyric",
                "lyricText"
            )

            PACKAGE_NETEASE -> listOf(
                "netease.lyric",
                "cloudmusic.lyric",
                "lyric_sentence",
                "music.lyric"
            )

            else -> emptyList()
        }
        return preferred + generic
    }

    /**
     * The user rating takes precedence over the general rating. An unrated value counts as not
     * favorited, and so does any star or percentage value of zero or below.
     */
    private fun isCurrentTrackFavorited(metadata: MediaMetadata?): Boolean {
        val rating = metadata?.getRating(MediaMetadata.METADATA_KEY_USER_RATING)
            ?: metadata?.getRating(MediaMetadata.METADATA_KEY_RATING)
            ?: return false
        if (!rating.isRated) {
            return false
        }
        return when (rating.ratingStyle) {
            Rating.RATING_HEART -> rating.hasHeart()
            Rating.RATING_THUMB_UP_DOWN -> rating.isThumbUp
            Rating.RATING_3_STARS,
            Rating.RATING_4_STARS,
            Rating.RATING_5_STARS -> rating.starRating > 0f
            Rating.RATING_PERCENTAGE -> rating.percentRating > 0f
            else -> false
        }
    }

    /**
     * Picks the new rating from the controller's declared rating type, not from the style of the
     * rating in the metadata. If the type is unsupported, the app's session activity opens
     * instead. The re-render happens right away, so the heart shows whatever metadata the
     * controller reports at that moment.
     */
    internal fun toggleCurrentTrackFavorite(controller: MediaController) {
        val current = isCurrentTrackFavorited(controller.metadata)
        val nextRating = when (controller.ratingType) {
            Rating.RATING_HEART -> Rating.newHeartRating(!current)
            Rating.RATING_THUMB_UP_DOWN -> Rating.newThumbRating(!current)
            // Star ratings toggle between zero and the full count for their style, and percentage
            // toggles between 0 and 100.
            Rating.RATING_3_STARS -> Rating.newStarRating(Rating.RATING_3_STARS, if (current) 0f else 3f)
            Rating.RATING_4_STARS -> Rating.newStarRating(Rating.RATING_4_STARS, if (current) 0f else 4f)
            Rating.RATING_5_STARS -> Rating.newStarRating(Rating.RATING_5_STARS, if (current) 0f else 5f)
            Rating.RATING_PERCENTAGE -> Rating.newPercentageRating(if (current) 0f else 100f)
            else -> null
        }

        if (nextRating != null) {
            controller.transportControls.setRating(nextRating)
            renderMediaState()
            return
        }

        host.launchNotificationDestination(
            controller.packageName,
            controller.sessionActivity
        )
    }

    /**
     * Changes the music stream no matter which session is selected. Flag 0 means no system volume
     * UI appears.
     */
    private fun adjustMusicVolume(direction: Int) {
        host.audioManager.adjustStreamVolume(
            AudioManager.STREAM_MUSIC,
            direction,
            0
        )
    }

    /**
     * isPlaying is fixed at construction, so a change in play state needs a new view. In practice
     * the page is rebuilt. Each frame draws one style from the same time-based phase.
     */
    inner class MusicVisualizerView(
        context: Context,
        private val visualizerStyle: MusicVisualizerStyle,
        private val visualStyle: NotificationPopupVisualStyle,
        private val isPlaying: Boolean
    ) : View(context) {
        private val density = resources.displayMetrics.density
        private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = Color.WHITE
        }
        private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = Color.parseColor("#D9FFFFFF")
        }
        private val wavePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = dpF(2.8f)
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        private val pixelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
        }
        private val wavePath = Path()
        /**
         * True while the frame loop is scheduled, so attach never posts the ticker twice.
         */
        internal var animationRunning = false
        /**
         * Invalidates and reposts itself once per animation frame. It stops on its own once the
         * view detaches or the flag drops.
         */
        private val frameTicker = object : Runnable {
            override fun run() {
                if (!isAttachedToWindow || !animationRunning) {
                    return
                }
                invalidate()
                postOnAnimation(this)
            }
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            // A paused view never starts the loop and draws a single static frame.
            if (isPlaying && !animationRunning) {
                animationRunning = true
                postOnAnimation(frameTicker)
            }
        }

        /**
         * The flag is cleared before the callback is removed, so a ticker already inside run()
         * exits at its guard.
         */
        override fun onDetachedFromWindow() {
            animationRunning = false
            removeCallbacks(frameTicker)
            super.onDetachedFromWindow()
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val width = width.toFloat()
            val height = height.toFloat()
            // Skips drawing before layout has given the view a size.
            if (width <= 0f || height <= 0f) return

            // Phase grows by about 5.6 per second while playing. At 0 every style draws the same
            // idle frame.
            val phase = if (isPlaying) SystemClock.uptimeMillis() / 180f else 0f
            when (visualizerStyle) {
                MusicVisualizerStyle.SPECTRUM_BARS -> drawSpectrumBars(canvas, width, height, phase)
                MusicVisualizerStyle.RAINBOW_WAVE -> drawRainbowWave(canvas, width, height, phase)
                MusicVisualizerStyle.PIXEL_MATRIX -> drawPixelMatrix(canvas, width, height, phase)
            }
        }

        /**
         * Draws 26 equal slots, each with a bar at 58% of the slot width, centered and rising from
         * a baseline 4 dp above the bottom. Heights range from 18% to 78% of the view height. For
         * example, at a height of 144 px and amplitude 0.5, the bar is 25.92 + 86.4 × 0.5 = 69.12
         * px tall.
         */
        private fun drawSpectrumBars(
            canvas: Canvas,
            width: Float,
            height: Float,
            phase: Float
        ) {
            val barCount = 26
            val slotWidth = width / barCount
            val barWidth = slotWidth * 0.58f
            val radius = barWidth * 0.44f
            val baseline = height - dpF(4f)
            val minHeight = height * 0.18f
            val maxHeight = height * 0.78f
            // The shared paints are reset on every draw. Alpha is set after color because setting
            // the color replaces the alpha.
            barPaint.color = Color.BLACK
            barPaint.alpha = if (visualStyle == NotificationPopupVisualStyle.CLASSIC) 220 else 236
            dotPaint.color = Color.BLACK
            dotPaint.alpha = if (isPlaying) 170 else 110
            repeat(barCount) { index ->
                val amplitude = sampleAmplitude(index, barCount, phase)
                val left = index * slotWidth + (slotWidth - barWidth) * 0.5f
                val top = baseline - (minHeight + (maxHeight - minHeight) * amplitude)
                canvas.drawRoundRect(
                    left,
                    top,
                    left + barWidth,
                    baseline,
                    radius,
                    radius,
                    barPaint
                )

                // Taller bars carry more dots: amplitude 0.22 gives round(0.484) + 1 = 1 dot, 0.5
                // gives 2, and 1.0 gives round(2.2) + 1 = 3.
                val stackCount = (amplitude * 2.2f).roundToInt().plus(1).coerceIn(1, 3)
                // Dots are spaced 1.6 radii apart, with the radius being the larger of 1.8 dp and
                // 20% of the bar width.
                val stepY = maxOf(dpF(1.8f), barWidth * 0.2f).times(1.6f)
                repeat(stackCount) { stack ->
                    val centerY = top - dpF(4f) - stack * stepY
                    canvas.drawCircle(
                        left + barWidth / 2f,
                        centerY,
                        maxOf(dpF(1.8f), barWidth * 0.2f),
                        dotPaint
                    )
                }
            }
        }

        /**
         * Draws a 112-point polyline across the full width with a horizontal rainbow gradient. The
         * gradient is rebuilt each frame because the width may change. The swing is 34% of the
         * height while playing and 18% when paused.
         */
        private fun drawRainbowWave(
            canvas: Canvas,
            width: Float,
            height: Float,
            phase: Float
        ) {
            val centerY = height * 0.5f
            val amplitude = height * if (isPlaying) 0.34f else 0.18f
            wavePaint.shader = LinearGradient(
                0f,
                0f,
                width,
                0f,
                intArrayOf(
                    Color.parseColor("#FF5C7A"),
                    Color.parseColor("#FF9348"),
                    Color.parseColor("#FFE24B"),
                    Color.parseColor("#79E66B"),
                    Color.parseColor("#36D6FF")
                ),
                floatArrayOf(0f, 0.22f, 0.48f, 0.74f, 1f),
                Shader.TileMode.CLAMP
            )
            wavePaint.alpha = if (isPlaying) 255 else 172
            wavePath.reset()

            val segments = 112
            repeat(segments) { index ->
                val progress = index / (segments - 1).coerceAtLeast(1).toFloat()
                val x = progress * width
                val sample = sampleAmplitude(index, segments, phase, floor = 0.14f)
                val wave = sin(1.7f * phase + progress * 42f) * 0.72f +
                    sin(3.35f * phase - progress * 87f) * 0.28f
                // The sample lies in [0.14, 1], so the scale factor lies in about [0.29, 1]. That
                // keeps the line moving even where the sample sits at the floor.
                val y = centerY + amplitude * wave * (0.82f * sample + 0.18f)
                if (index == 0) {
                    wavePath.moveTo(x, y)
                } else {
                    wavePath.lineTo(x, y)
                }
            }
            canvas.drawPath(wavePath, wavePaint)
        }

        /**
         * Draws a 28×9 grid lit outward from the center row, index 4. For example, amplitude 0.2
         * gives round(0.8) + 1 = 2, which lights rows 2 to 6. Amplitude 1 is capped at 4, which
         * lights all nine rows.
         */
        private fun drawPixelMatrix(
            canvas: Canvas,
            width: Float,
            height: Float,
            phase: Float
        ) {
            val columns = 28
            val rows = 9
            val tileWidth = width / columns
            val tileHeight = height / rows
            // Cells are squares of 60% of the smaller tile side, so gaps remain between
            // neighbours.
            val cellRadius = minOf(tileWidth, tileHeight) * 0.3f
            repeat(columns) { column ->
                val amplitude = sampleAmplitude(column, columns, phase, floor = 0.2f)
                val litRows = (amplitude * 4f).roundToInt().plus(1).coerceIn(1, 4)
                val centerX = column * tileWidth + tileWidth * 0.5f
                // Each column takes its color from its position across the gradient stops, from
                // the first color at the left to the last at the right.
                val color = blendVisualizerColor(column / (columns - 1).coerceAtLeast(1).toFloat())
                repeat(rows) { row ->
                    val distanceFromCenter = abs(row - 4)
                    val active = distanceFromCenter <= litRows
                    pixelPaint.color = color
                    pixelPaint.alpha = when {
                        // Lit cells fade with distance from the center. While playing, alpha goes
                        // from 228 at the center to 124 at distance 4. When paused, it goes from
                        // 150 to 78. Unlit cells stay at a fixed 34.
                        active && isPlaying -> (228 - distanceFromCenter * 26).coerceIn(18, 255)
                        active -> (150 - distanceFromCenter * 18).coerceIn(18, 255)
                        else -> 34
                    }
                    val centerY = row * tileHeight + tileHeight * 0.5f
                    canvas.drawRoundRect(
                        centerX - cellRadius,
                        centerY - cellRadius,
                        centerX + cellRadius,
                        centerY + cellRadius,
                        cellRadius * 0.52f,
                        cellRadius * 0.52f,
                        pixelPaint
                    )
                }
            }
        }

        /**
         * Mixes three sines of different frequency, whose absolute sum is at most 0.8. The result
         * is scaled by a center-weighted balance, drifted, and clamped to [floor, 1]. For example,
         * when paused at phase 0 with index 0, wave = 0.22, balance = 0.62 and drift = -0.08,
         * which gives 0.22 + 0.1364 − 0.08 = 0.2764.
         */
        private fun sampleAmplitude(
            index: Int,
            count: Int,
            phase: Float,
            floor: Float = 0.22f
        ): Float {
            val progress = index / (count - 1).coerceAtLeast(1).toFloat()
            val wave = sin(1.1f * phase + progress * 11.7f) * 0.42f +
                cos(1.9f * phase - progress * 19.3f) * 0.22f +
                sin(3.6f * phase + progress * 31.5f) * 0.16f
            // sin(progress·π) is 0 at both ends and 1 in the middle, so the balance goes from 0.62
            // at the edges to 1.0 at the center.
            val balance = (sin(progress * Math.PI).toFloat() * 0.38f + 0.62f)
            // While playing, the drift wobbles within ±0.12. When paused, a constant −0.08 lowers
            // everything toward the floor.
            val drift = if (isPlaying) {
                (sin(phase * 2.8f + progress * 7.5f) * 0.12f)
            } else {
                -0.08f
            }
            return (floor + abs(wave) * balance + drift).coerceIn(floor, 1f)
        }

        /**
         * Interpolates each ARGB channel linearly between the two stops around the progress. For
         * example, at 0.37 the stops are 0.24 and 0.5, the factor is 0.13 / 0.26 = 0.5, and each
         * channel lands halfway between them.
         */
        private fun blendVisualizerColor(progress: Float): Int {
            val stops = listOf(
                0f to Color.parseColor("#FF5C7A"),
                0.24f to Color.parseColor("#FF9744"),
                0.5f to Color.parseColor("#FFE14A"),
                0.76f to Color.parseColor("#7DE66D"),
                1f to Color.parseColor("#37D7FF")
            )
            val clamped = progress.coerceIn(0f, 1f)
            var nextIndex = stops.indexOfFirst { clamped <= it.first }
            // Clamped progress never goes past the last stop at 1, so -1 can only come from a NaN
            // progress. That case falls back to the last stop.
            if (nextIndex == -1) {
                nextIndex = stops.lastIndex
            }
            val previousIndex = (nextIndex - 1).coerceAtLeast(0)
            val previous = stops[previousIndex]
            val next = stops[nextIndex]
            // At progress 0 both indices are 0, and the exact first stop color is returned without
            // dividing by zero.
            if (nextIndex == previousIndex || next.first <= previous.first) {
                return next.second
            }
            val factor = ((clamped - previous.first) / (next.first - previous.first)).coerceIn(0f, 1f)
            val alpha = (Color.alpha(previous.second) + (Color.alpha(next.second) - Color.alpha(previous.second)) * factor).roundToInt()
            val red = (Color.red(previous.second) + (Color.red(next.second) - Color.red(previous.second)) * factor).roundToInt()
            val green = (Color.green(previous.second) + (Color.green(next.second) - Color.green(previous.second)) * factor).roundToInt()
            val blue = (Color.blue(previous.second) + (Color.blue(next.second) - Color.blue(previous.second)) * factor).roundToInt()
            return Color.argb(alpha, red, green, blue)
        }

        /**
         * Turns dp into pixels using the display density read at construction.
         */
        private fun dpF(value: Float): Float = value * density
    }

    companion object {
        /**
         * Log tag shared by every warning in this class.
         */
        private const val TAG = "NotificationPopupMusicPanel"
    }
}
