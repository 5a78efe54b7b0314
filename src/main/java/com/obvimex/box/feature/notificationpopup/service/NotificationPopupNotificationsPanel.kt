/*
 * Builds the notification content of a popup panel: a header row with music and clear-all actions,
 * then either a scrolling list or a vertical stacked wheel of notification cards, plus a separate
 * single-card transient preview. Sizes, colors, backgrounds, haptics and every action come from
 * the host, so this code only assembles views and sends taps, swipes and small-window launches
 * back to it. The list, the wheel and the preview all share one card builder, whose dimensions
 * switch on whether the host reports transient presentation. The wheel keeps its own selection and
 * drag state and rebuilds its cards from scratch after each selection change or finished
 * animation. The preview path remembers the view it last built until
 * clearTransientPreviewReference is called.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupContainerStyle
import com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle
import com.obvimex.box.feature.notificationpopup.ui.HorizontalSwipeDismissFrameLayout

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Stateless apart from the remembered preview view; every visual and behavioral decision is
 * delegated to the host passed in.
 */
internal class NotificationPopupNotificationsPanel(
    private val host: NotificationPopupNotificationsPanelHost
) {
    /**
     * Holds the outer wrapper frame of the latest preview, not the inner content card; it is set
     * each time a preview card is built and is cleared only by clearTransientPreviewReference.
     */
    private var transientPreviewCardView: View? = null

    /**
     * Newest first: sorts the host's map values by postedAt in descending order, so a notification
     * posted at 1000 ms comes before one posted at 900 ms; map keys play no part in the order.
     */
    fun orderedNotifications(): List<OverlayNotificationItem> {
        return host.overlayNotifications.values.sortedByDescending { it.postedAt }
    }

    /**
     * Appends two children to panelHost in order, the header and then the content, so the caller
     * is expected to hand in an empty vertical host.
     */
    fun bindNotificationList(panelHost: LinearLayout, notifications: List<OverlayNotificationItem>) {
        // The host picks LIST or STACK from the notifications being shown, so the same panel can
        // switch layouts as the list changes.
        val container = host.resolvedNotificationContainerStyle(notifications)
        panelHost.addView(
            host.createPurePanelTitle(
                title = "消息通知",
                trailingActions = listOf(
                    PanelHeaderAction(android.R.drawable.ic_media_play) { host.switchToMusicPanel() },
                    PanelHeaderAction(android.R.drawable.ic_menu_close_clear_cancel) { host.clearAllNotificationsAndCollapse() }
                )
            )
        )
        // The when is exhaustive over the two container styles, so a new style value would have to
        // be handled here before this compiles.
        val contentView = when (container) {
            NotificationPopupContainerStyle.LIST -> createNotificationListContainer(notifications)
            NotificationPopupContainerStyle.STACK -> createNotificationCarouselContainer(notifications)
        }
        // Both layouts get the same fixed height, which is why the list is wrapped in a ScrollView
        // and the wheel computes its slot positions from its measured height.
        panelHost.addView(contentView, LinearLayout.LayoutParams(-1, host.dp(NOTIFICATION_LIST_FIXED_HEIGHT_DP)).apply {
            topMargin = host.dp(12)
        })
    }

    /**
     * Strips clipping and padding from panelHost so the preview card, which may be offset or
     * shadowed past its bounds, stays fully visible.
     */
    fun bindTransientNotificationPreview(panelHost: LinearLayout, item: OverlayNotificationItem) {
        val previewContainer = host.transientPreviewContainerSpec()
        panelHost.clipChildren = false
        panelHost.clipToPadding = false
        panelHost.setPadding(0, 0, 0, 0)
        val previewView = createPureNotificationPreviewCard(item)
        panelHost.addView(
            previewView,
            LinearLayout.LayoutParams(-1, previewContainer.heightPx).apply {
                bottomMargin = 0
            }
        )
    }

    /**
     * Call this when the preview is torn down so this panel does not keep a detached view alive.
     */
    fun clearTransientPreviewReference() {
        transientPreviewCardView = null
    }

    /**
     * Returns null until a preview has been built, and again after clearTransientPreviewReference.
     */
    fun activeTransientPreviewCardOrNull(): View? = transientPreviewCardView

    /**
     * Two nested frames add their paddings together, 10+4 dp horizontally and 8+6 dp vertically,
     * before the wheel gets its own padding.
     */
    private fun createNotificationCarouselContainer(notifications: List<OverlayNotificationItem>): View {
        val visualStyle = host.currentPanelVisualStyle()
        return FrameLayout(host.context).apply {
            background = host.createMusicCardBackground(visualStyle)
            outlineProvider = ViewOutlineProvider.BACKGROUND
            // Content is clipped to the rounded background outline for every visual style except
            // CLASSIC.
            clipToOutline = visualStyle != NotificationPopupVisualStyle.CLASSIC
            clipChildren = true
            clipToPadding = true
            setPadding(host.dp(10), host.dp(8), host.dp(10), host.dp(8))
            addView(
                FrameLayout(context).apply {
                    clipChildren = true
                    clipToPadding = true
                    setPadding(host.dp(4), host.dp(6), host.dp(4), host.dp(6))
                    addView(
                        createNotificationCarousel(notifications),
                        FrameLayout.LayoutParams(-1, -1)
                    )
                },
                FrameLayout.LayoutParams(-1, -1)
            )
        }
    }

    /**
     * For n rows, n minus 1 transparent 10 dp spacers go between them and none after the last; an
     * empty list yields an empty ScrollView.
     */
    private fun createNotificationListContainer(notifications: List<OverlayNotificationItem>): View {
        return LinearLayout(host.context).apply {
            orientation = LinearLayout.VERTICAL
            notifications.forEachIndexed { index, item ->
                addView(createPureNotificationRow(item))
                if (index != notifications.lastIndex) {
                    addView(View(host.context).apply { alpha = 0f }, LinearLayout.LayoutParams(-1, host.dp(10)))
                }
            }
        }.let { rows ->
            ScrollView(host.context).apply {
                // Scrollbar and overscroll glow are both disabled, so only the rows show inside
                // the fixed-height area.
                isVerticalScrollBarEnabled = false
                overScrollMode = View.OVER_SCROLL_NEVER
                // Rows use wrap-content height inside the ScrollView, which lets the column grow
                // past the fixed panel height and scroll.
                addView(rows, FrameLayout.LayoutParams(-1, -2))
            }
        }
    }

    /**
     * The content card gets the exact size from the preview spec and sits bottom-centered inside a
     * full-width frame as tall as the preview container.
     */
    private fun createPureNotificationPreviewCard(item: OverlayNotificationItem): View {
        val previewCard = host.transientPreviewCardLayoutSpec()
        val previewContainer = host.transientPreviewContainerSpec()
        val windowBounds = host.resolvePanelWindowBounds()
        val visualStyle = host.currentPanelVisualStyle()
        val contentCard = createPureNotificationCardContent(
            item = item,
            cardBackground = host.createTransientNotificationCardBackground(
                style = visualStyle,
                useWindowBlurBackdrop = host.panelUsesDialogWindow() && host.isTransientNotificationPresentation()
            ),
            onClick = { host.openNotification(item) }
        ).apply {
            layoutParams = FrameLayout.LayoutParams(previewCard.cardWidthPx, previewCard.cardHeightPx)
        }
        return FrameLayout(host.context).apply {
            layoutParams = LinearLayout.LayoutParams(-1, previewContainer.heightPx)
            clipChildren = false
            clipToPadding = false
            addView(
                contentCard,
                FrameLayout.LayoutParams(previewCard.cardWidthPx, previewCard.cardHeightPx, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
                    // Subtracts the window's own bottom offset so the card is not raised twice;
                    // for example 40 px minus 16 px gives a 24 px margin, while 40 px minus 50 px
                    // is floored to 0.
                    bottomMargin = (previewCard.bottomOffsetPx - windowBounds.bottomOffsetPx).coerceAtLeast(0)
                }
            )
        }.also { transientPreviewCardView = it }
    }

    /**
     * List rows are wrapped in a horizontal swipe-to-dismiss frame that asks the host to dismiss
     * the notification by its key.
     */
    private fun createPureNotificationRow(item: OverlayNotificationItem): View {
        val contentCard = createPureNotificationCardContent(item)
        return HorizontalSwipeDismissFrameLayout(host.context).apply {
            onDismiss = { host.dismissNotification(item.key) }
        }.apply {
            addView(contentCard, FrameLayout.LayoutParams(-1, -2))
        }
    }

    /**
     * Shared card builder for list rows, wheel cards and the preview; by default it uses the
     * host's content-card background and opens the notification on tap.
     */
    private fun createPureNotificationCardContent(
        item: OverlayNotificationItem,
        cardBackground: Drawable? = host.createContentCardBackground(host.currentPanelVisualStyle()),
        onClick: (() -> Unit)? = { host.openNotification(item) }
    ): View {
        val visualStyle = host.currentPanelVisualStyle()
        val transientNotificationPresentation = host.isTransientNotificationPresentation()
        val transientSpec = host.transientPreviewAppearanceSpec()
        // In transient presentation every size below comes from the host's preview specs;
        // otherwise fixed dp values apply, such as a 66 dp card height.
        val cardHeightPx = if (transientNotificationPresentation) {
            host.transientPreviewCardLayoutSpec().cardHeightPx
        } else {
            host.dp(66)
        }
        val contentVerticalPaddingPx = if (transientNotificationPresentation) {
            transientSpec.contentVerticalPaddingPx
        } else {
            host.dp(8)
        }
        // Collapses the panel to its bar only when the host reports that the small-window launch
        // succeeded.
        val launchSmallWindowAction = {
            if (host.launchPackageInSmallWindow(item.packageName)) {
                host.collapseToBar()
            }
        }
        return FrameLayout(host.context).apply {
            layoutParams = FrameLayout.LayoutParams(-1, cardHeightPx)
            background = cardBackground
            outlineProvider = ViewOutlineProvider.BACKGROUND
            // Clips to the background outline only outside transient presentation and for styles
            // other than CLASSIC.
            clipToOutline = !host.isTransientNotificationPresentation() && visualStyle != NotificationPopupVisualStyle.CLASSIC
            clipChildren = false
            clipToPadding = false
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(
                        if (transientNotificationPresentation) transientSpec.contentStartPaddingPx else host.dp(4),
                        contentVerticalPaddingPx,
                        if (transientNotificationPresentation) transientSpec.contentEndPaddingPx else host.dp(14),
                        contentVerticalPaddingPx
                    )
                    if (transientNotificationPresentation) {
                        // Shifts the content row up by the spec's offset; a positive
                        // contentOffsetYPx moves the content toward the card's top.
                        translationY = -transientSpec.contentOffsetYPx.toFloat()
                    }
                    // Clickability follows whether a tap handler was supplied.
                    isClickable = onClick != null
                    isFocusable = onClick != null
                    setOnClickListener { onClick?.invoke() }
                    addView(
                        host.createPlainAppIconContainer(
                            item.icon,
                            containerSizeDp = if (transientNotificationPresentation) TRANSIENT_PREVIEW_ICON_CONTAINER_SIZE_DP else 46,
                            iconSizeDp = if (transientNotificationPresentation) TRANSIENT_PREVIEW_ICON_SIZE_DP else 32
                        ),
                        LinearLayout.LayoutParams(
                            if (transientNotificationPresentation) transientSpec.iconContainerSizePx else host.dp(46),
                            if (transientNotificationPresentation) transientSpec.iconContainerSizePx else host.dp(46)
                        )
                    )
                    addView(
                        LinearLayout(context).apply {
                            orientation = LinearLayout.VERTICAL
                            gravity = Gravity.CENTER_VERTICAL
                            addView(
                                LinearLayout(context).apply {
                                    orientation = LinearLayout.HORIZONTAL
                                    gravity = Gravity.CENTER_VERTICAL
                                    addView(
                                        TextView(context).apply {
                                            // Falls back from title to message to app name; when
                                            // title is null and message is not, the message fills
                                            // this line.
                                            text = item.title ?: item.message ?: item.appName
                                            setTextColor(host.primaryTextColor(visualStyle))
                                            textSize = if (transientNotificationPresentation) transientSpec.titleTextSizeSp else 16f
                                            typeface = Typeface.DEFAULT_BOLD
                                            isSingleLine = true
                                            maxLines = 1
                                            ellipsize = TextUtils.TruncateAt.END
                                        },
                                        LinearLayout.LayoutParams(0, -2, 1f)
                                    )
                                    addView(
                                        TextView(context).apply {
                                            text = formatNotificationTime(item.postedAt)
                                            setTextColor(host.tertiaryTextColor(visualStyle))
                                            textSize = if (transientNotificationPresentation) transientSpec.timeTextSizeSp else 12f
                                            maxLines = 1
                                            includeFontPadding = false
                                            gravity = Gravity.END or Gravity.CENTER_VERTICAL
                                        },
                                        LinearLayout.LayoutParams(-2, -2).apply {
                                            marginStart = if (transientNotificationPresentation) transientSpec.titleTimeSpacingPx else host.dp(6)
                                        }
                                    )
                                }
                            )
                            // The message line is added only for a non-null message that is not
                            // blank, so a card can show a single text line.
                            item.message?.takeIf { it.isNotBlank() }?.let { message ->
                                addView(
                                    TextView(context).apply {
                                        text = message
                                        setTextColor(host.secondaryTextColor(visualStyle))
                                        textSize = if (transientNotificationPresentation) transientSpec.messageTextSizeSp else 14f
                                        isSingleLine = true
                                        maxLines = 1
                                        ellipsize = TextUtils.TruncateAt.END
                                    },
                                    LinearLayout.LayoutParams(-1, -2).apply {
                                        topMargin = if (transientNotificationPresentation) transientSpec.messageTopMarginPx else host.dp(8)
                                    }
                                )
                            }
                        },
                        LinearLayout.LayoutParams(0, -2, 1f).apply {
                            marginStart = if (transientNotificationPresentation) transientSpec.iconTextSpacingPx else host.dp(2)
                        }
                    )
                    addView(
                        TextView(context).apply {
                            text = "小窗"
                            gravity = Gravity.CENTER
                            textSize = if (transientNotificationPresentation) transientSpec.actionTextSizeSp else 11f
                            typeface = Typeface.DEFAULT_BOLD
                            setTextColor(host.primaryTextColor(visualStyle))
                            // The action button uses fixed translucent white fill and stroke
                            // colors regardless of visual style.
                            background = host.createClassicCardBackground(Color.parseColor("#16FFFFFF"), Color.parseColor("#26FFFFFF"), cornerRadiusDp = if (transientNotificationPresentation) transientSpec.actionCornerRadiusDp else 24)
                            setPadding(
                                if (transientNotificationPresentation) transientSpec.actionHorizontalPaddingPx else host.dp(12),
                                if (transientNotificationPresentation) transientSpec.actionVerticalPaddingPx else host.dp(8),
                                if (transientNotificationPresentation) transientSpec.actionHorizontalPaddingPx else host.dp(12),
                                if (transientNotificationPresentation) transientSpec.actionVerticalPaddingPx else host.dp(8)
                            )
                            isClickable = true
                            isFocusable = true
                            // This button has its own listener, so a tap on it runs the
                            // small-window launch and not the card's onClick.
                            setOnClickListener { launchSmallWindowAction() }
                        },
                        LinearLayout.LayoutParams(-2, -2).apply {
                            marginStart = if (transientNotificationPresentation) transientSpec.actionStartMarginPx else host.dp(10)
                        }
                    )
                },
                FrameLayout.LayoutParams(-1, cardHeightPx, Gravity.CENTER_VERTICAL)
            )
        }
    }

    /**
     * DateUtils.isToday checks against the device's current day, so a post from today shows as
     * 09:05 while one from an earlier day shows as 03-14 09:05; no year is shown.
     */
    private fun formatNotificationTime(postedAt: Long): String {
        val today = DateUtils.isToday(postedAt)
        return DateFormat.format(if (today) "HH:mm" else "MM-dd HH:mm", postedAt).toString()
    }

    /**
     * The wheel reads the visual style once at creation, so a later style change takes effect only
     * when the panel is rebuilt.
     */
    private fun createNotificationCarousel(notifications: List<OverlayNotificationItem>): View {
        return VerticalNotificationWheelLayout(
            notifications = notifications,
            visualStyle = host.currentPanelVisualStyle()
        )
    }

    /**
     * Stacked wheel of up to five visible cards in named slots; vertical drags past a threshold
     * move the selection, and cards animate between slot positions derived from the view's height.
     */
    private inner class VerticalNotificationWheelLayout(
        private val notifications: List<OverlayNotificationItem>,
        private val visualStyle: NotificationPopupVisualStyle
    ) : FrameLayout(host.context) {
        /**
         * Index into notifications; every write goes through wrapNotificationIndex, so it stays
         * within range for a non-empty list.
         */
        private var selectedIndex: Int = 0
        /**
         * Drag anchor; updateDragOffset moves it by one step each time a step is consumed, so it
         * tracks the last step boundary and not only the touch-down point.
         */
        private var downY: Float = 0f
        private var downX: Float = 0f
        /**
         * Remaining drag distance after whole steps are consumed, clamped to plus or minus 58 dp;
         * negative means dragging upward.
         */
        private var dragOffsetY: Float = 0f
        private var isDragging: Boolean = false
        /**
         * True while an animation runs; it blocks drags, taps that change selection and re-renders
         * until the delayed callback clears it.
         */
        private var isAnimating: Boolean = false
        /**
         * In milliseconds; it is used both as the animator duration and as the delay before the
         * wheel is rebuilt, so the two stay in step.
         */
        private val animationDuration = 220L
        private val wheelInterpolator = PathInterpolator(0.18f, 0f, 0.18f, 1f)

        init {
            clipChildren = false
            clipToPadding = false
            isHapticFeedbackEnabled = true
            setPadding(host.dp(6), host.dp(10), host.dp(6), host.dp(10))
            // Renders once right away so cards exist at once, then again after layout, when height
            // is known and slot positions can use it.
            render()
            post {
                if (!isAnimating) {
                    render()
                }
            }
        }

        /**
         * Slot positions depend on height, so a size change re-renders, unless an animation is
         * running, in which case its completion re-renders anyway.
         */
        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            if (!isAnimating) {
                render()
            }
        }

        /**
         * Takes the gesture away from the cards only for a drag that is mostly vertical and at
         * least 10 dp, so the cards' own horizontal swipe-to-dismiss still works.
         */
        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downY = ev.y
                    downX = ev.x
                    isDragging = false
                }

                MotionEvent.ACTION_MOVE -> {
                    // No new drag can start while cards are animating.
                    if (isAnimating) return false
                    val deltaY = ev.y - downY
                    val deltaX = ev.x - downX
                    if (abs(deltaY) > abs(deltaX) && abs(deltaY) >= host.dp(10)) {
                        isDragging = true
                        // A hardware layer is used for the drag, which moves several cards each
                        // frame; it is dropped after the settle or transition animation ends.
                        setLayerType(LAYER_TYPE_HARDWARE, null)
                        // Stops enclosing scrollers from taking over the vertical drag once the
                        // wheel has claimed it.
                        parent?.requestDisallowInterceptTouchEvent(true)
                        return true
                    }
                }

                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    isDragging = false
                }
            }
            return super.onInterceptTouchEvent(ev)
        }

        /**
         * Handles moves the wheel receives itself, either after intercepting or when no child
         * consumed the down event.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downY = event.y
                    downX = event.x
                    // Returning true on down is needed to keep receiving the move and up events of
                    // this gesture.
                    return true
                }

                MotionEvent.ACTION_MOVE -> {
                    if (isAnimating) return true
                    val deltaY = event.y - downY
                    val deltaX = event.x - downX
                    // Same direction and distance test as in interception, for gestures that reach
                    // this view directly.
                    if (!isDragging && abs(deltaY) > abs(deltaX) && abs(deltaY) >= host.dp(10)) {
                        isDragging = true
                        setLayerType(LAYER_TYPE_HARDWARE, null)
                        parent?.requestDisallowInterceptTouchEvent(true)
                    }
                    if (isDragging) {
                        updateDragOffset(event.y)
                        return true
                    }
                }

                MotionEvent.ACTION_UP -> {
                    if (isDragging) {
                        finishDrag()
                        return true
                    }
                    // An up without a drag counts as a click on the wheel itself.
                    performClick()
                }

                MotionEvent.ACTION_CANCEL -> {
                    if (isDragging) {
                        cancelDrag()
                        return true
                    }
                }
            }
            return super.onTouchEvent(event)
        }

        /**
         * Always reports the click as handled, whatever the base implementation returns.
         */
        override fun performClick(): Boolean {
            super.performClick()
            return true
        }

        // Every full step of drag distance moves the selection by one card.
        private fun updateDragOffset(pointerY: Float) {
            // With zero or one notification there is nothing to step to, so dragOffsetY stays 0
            // and the release settles back.
            if (notifications.size <= 1) return
            val stepThreshold = host.dp(70).toFloat()
            var cumulative = pointerY - downY
            // Upward drags advance to the next notification: with a 70 dp step, a pointer 150 dp
            // above downY takes two steps, selection rises by 2 and 10 dp is left over.
            while (cumulative <= -stepThreshold) {
                selectedIndex = wrapNotificationIndex(selectedIndex + 1)
                downY -= stepThreshold
                cumulative = pointerY - downY
                render()
                host.performPanelTickHaptic(this, useVibratorOnly = true)
            }
            // Downward drags step back to earlier notifications the same way, each step with a
            // re-render and a haptic tick.
            while (cumulative >= stepThreshold) {
                selectedIndex = wrapNotificationIndex(selectedIndex - 1)
                downY += stepThreshold
                cumulative = pointerY - downY
                render()
                host.performPanelTickHaptic(this, useVibratorOnly = true)
            }
            // Clamping at 58 dp matches the divisor in applyDragProgressToVisibleCards, so
            // progress reaches 1 at the clamp.
            dragOffsetY = cumulative.coerceIn(-host.dp(58).toFloat(), host.dp(58).toFloat())
            applyDragProgressToVisibleCards()
        }

        /**
         * On release, at least 36 dp of leftover offset commits one more step; otherwise the cards
         * spring back to their slots.
         */
        private fun finishDrag() {
            val commitThreshold = host.dp(36).toFloat()
            val offset = dragOffsetY
            // Negative offset means the finger moved up, which commits with moveUp true; for
            // example -40 dp commits upward, while -20 dp settles back.
            val direction = if (offset < 0f) 1 else -1
            isDragging = false
            if (abs(offset) >= commitThreshold) {
                completeDragTransition(moveUp = direction > 0)
            } else {
                dragOffsetY = 0f
                settleDragBack()
            }
        }

        private fun cancelDrag() {
            isDragging = false
            dragOffsetY = 0f
            settleDragBack()
        }

        /**
         * Cards keep their resting slot in the tag during a drag, because interpolation never
         * changes the tag, so each animates back to where it belongs.
         */
        private fun settleDragBack() {
            isAnimating = true
            setLayerType(LAYER_TYPE_HARDWARE, null)
            for (index in 0 until childCount) {
                val card = getChildAt(index)
                val slot = card.tag as? NotificationStackSlot ?: continue
                animateNotificationCardToSlot(card, slot)
            }
            // After the animation time the layer is dropped and the wheel is rebuilt from
            // selectedIndex.
            postDelayed({
                isAnimating = false
                setLayerType(View.LAYER_TYPE_NONE, null)
                render()
            }, animationDuration)
        }

        /**
         * The entering card comes from outside the visible range and every existing card moves one
         * slot; selectedIndex changes only when the animation ends, so indices stay consistent
         * during it.
         */
        private fun completeDragTransition(moveUp: Boolean) {
            if (isAnimating || notifications.size <= 1) return
            isAnimating = true
            setLayerType(LAYER_TYPE_HARDWARE, null)
            host.performPanelTickHaptic(this, useVibratorOnly = true)
            val enter = if (moveUp) {
                // Moving up brings in the notification four past the selection, rising from below
                // into EXTRA_NEXT; moving down brings in the one two before it, into FAR_PREVIOUS.
                buildAnimatedNotificationCard(selectedIndex + 4, NotificationStackSlot.HIDDEN_BOTTOM, NotificationStackSlot.EXTRA_NEXT)
            } else {
                buildAnimatedNotificationCard(selectedIndex - 2, NotificationStackSlot.HIDDEN_TOP, NotificationStackSlot.FAR_PREVIOUS)
            }
            // Inserted at index 0 so it draws beneath cards already in the stack.
            addView(enter.view, 0)
            animateNotificationCardToSlot(enter.view, enter.targetSlot)
            for (index in 0 until childCount) {
                val card = getChildAt(index)
                // The entering card is already tagged with its target slot and must not be shifted
                // a second time.
                if (card === enter.view) continue
                val currentSlot = card.tag as? NotificationStackSlot ?: continue
                val targetSlot = resolveNotificationTargetSlot(currentSlot, moveUp)
                animateNotificationCardToSlot(card, targetSlot)
            }
            postDelayed({
                // Commits one step in the drag's direction and resets the offset before
                // rebuilding, so the rebuilt cards land exactly where the animation left them.
                selectedIndex = wrapNotificationIndex(selectedIndex + if (moveUp) 1 else -1)
                dragOffsetY = 0f
                isAnimating = false
                setLayerType(View.LAYER_TYPE_NONE, null)
                render()
            }, animationDuration)
        }

        /**
         * Moves each card partway toward the slot it would take next; for example an offset of -29
         * dp gives moveUp with progress 0.5, so each card sits halfway there.
         */
        private fun applyDragProgressToVisibleCards() {
            val direction = if (dragOffsetY < 0f) 1 else -1
            val progress = (abs(dragOffsetY) / host.dp(58).toFloat()).coerceIn(0f, 1f)
            for (index in 0 until childCount) {
                val card = getChildAt(index)
                val slot = card.tag as? NotificationStackSlot ?: continue
                val targetSlot = resolveNotificationTargetSlot(slot, moveUp = direction > 0)
                val from = resolveNotificationSpec(slot)
                val to = resolveNotificationSpec(targetSlot)
                applyInterpolatedNotificationCardState(card, from, to, progress)
            }
        }

        /**
         * Rebuilds every card from scratch; the slot set depends only on list size, and indices
         * wrap, so with few notifications the same item can fill several slots.
         */
        private fun render() {
            removeAllViews()
            if (notifications.isEmpty()) return
            // PREVIOUS is always built; with two notifications and selection 0, PREVIOUS wraps to
            // index 1, which NEXT also shows.
            val visibleItems = listOfNotNull(
                Triple(selectedIndex - 1, NotificationStackSlot.PREVIOUS) { setSelected(selectedIndex - 1) },
                Triple(selectedIndex, NotificationStackSlot.SELECTED, null),
                if (notifications.size >= 2) {
                    Triple(selectedIndex + 1, NotificationStackSlot.NEXT) { setSelected(selectedIndex + 1) }
                } else {
                    null
                },
                if (notifications.size >= 3) {
                    Triple(selectedIndex + 2, NotificationStackSlot.FAR_NEXT) { setSelected(selectedIndex + 2) }
                } else {
                    null
                },
                if (notifications.size >= 4) {
                    Triple(selectedIndex + 3, NotificationStackSlot.EXTRA_NEXT) { setSelected(selectedIndex + 3) }
                } else {
                    null
                }
            )
            // Each card gets its slot's transform at once, without animation.
            visibleItems.forEach { (notificationIndex, slot, onSelect) ->
                val card = createNotificationWheelCard(
                    notifications[wrapNotificationIndex(notificationIndex)],
                    slot,
                    onSelect
                )
                addView(card)
                applyNotificationSlot(card, slot)
            }
            // Reapplies a drag in progress, since the steps in updateDragOffset re-render
            // mid-gesture and would otherwise lose the partial offset.
            if (dragOffsetY != 0f) {
                applyDragProgressToVisibleCards()
            }
        }

        /**
         * Tapping a non-selected card jumps straight to it without animation; it is ignored while
         * an animation runs.
         */
        private fun setSelected(index: Int) {
            if (isAnimating) return
            selectedIndex = wrapNotificationIndex(index)
            host.performPanelTickHaptic(this, useVibratorOnly = true)
            render()
        }

        /**
         * Cards built here have no select handler, so tapping one during the transition does
         * nothing; it is replaced by the rebuild once the animation ends.
         */
        private fun buildAnimatedNotificationCard(
            notificationIndex: Int,
            startSlot: NotificationStackSlot,
            targetSlot: NotificationStackSlot
        ): NotificationAnimatedCard {
            val card = createNotificationWheelCard(
                item = notifications[wrapNotificationIndex(notificationIndex)],
                slot = startSlot,
                onSelect = null
            )
            applyNotificationSlot(card, startSlot)
            return NotificationAnimatedCard(card, targetSlot)
        }

        /**
         * Whether a card counts as selected is fixed when it is built: tapping the selected card
         * opens the notification, any other card runs its select handler.
         */
        private fun createNotificationWheelCard(
            item: OverlayNotificationItem,
            slot: NotificationStackSlot,
            onSelect: (() -> Unit)?
        ): View {
            val selected = slot == NotificationStackSlot.SELECTED
            val card = createPureNotificationCardContent(
                item = item,
                onClick = {
                    if (selected) {
                        host.openNotification(item)
                    } else {
                        onSelect?.invoke()
                    }
                }
            )
            return HorizontalSwipeDismissFrameLayout(host.context).apply {
                onDismiss = { host.dismissNotification(item.key) }
                // Top gravity makes each card's translationY an offset from the top padding edge,
                // which is what the slot positions assume.
                layoutParams = LayoutParams(-1, -2, Gravity.TOP or Gravity.CENTER_HORIZONTAL)
                addView(card, FrameLayout.LayoutParams(-1, -2))
            }
        }

        private fun animateNotificationCardToSlot(card: View, slot: NotificationStackSlot) {
            val spec = resolveNotificationSpec(slot)
            // Cancels any running animation first so a new target replaces the old one instead of
            // running alongside it.
            card.animate().cancel()
            card
                .animate()
                .translationY(spec.top)
                .scaleX(spec.scale)
                .scaleY(spec.scale)
                .alpha(spec.alpha)
                .setInterpolator(wheelInterpolator)
                .setDuration(animationDuration)
                .withLayer()
                .start()
            // Elevation and tag change at once rather than animating, so stacking order and later
            // slot lookups already reflect the target.
            card.elevation = spec.elevation
            card.tag = slot
        }

        private fun applyInterpolatedNotificationCardState(
            card: View,
            from: NotificationStackSpec,
            to: NotificationStackSpec,
            progress: Float
        ) {
            card.translationY = lerp(from.top, to.top, progress)
            card.scaleX = lerp(from.scale, to.scale, progress)
            card.scaleY = lerp(from.scale, to.scale, progress)
            card.alpha = lerp(from.alpha, to.alpha, progress)
            card.elevation = lerp(from.elevation, to.elevation, progress)
        }

        /**
         * Tags the card with its slot, then applies that slot's transform at once; later drag and
         * settle code reads the slot back from the tag.
         */
        private fun applyNotificationSlot(card: View, slot: NotificationStackSlot) {
            card.tag = slot
            val spec = resolveNotificationSpec(slot)
            card.translationY = spec.top
            card.scaleX = spec.scale
            card.scaleY = spec.scale
            card.alpha = spec.alpha
            card.elevation = spec.elevation
        }

        /**
         * Wraps negative and overflowing indices; with 5 items, -1 maps to 4 and 7 maps to 2, and
         * an empty list gives 0.
         */
        private fun wrapNotificationIndex(index: Int): Int {
            val total = notifications.size
            if (total == 0) return 0
            return ((index % total) + total) % total
        }

        /**
         * Maps each slot one step toward the top when moving up, or toward the bottom when moving
         * down.
         */
        private fun resolveNotificationTargetSlot(
            slot: NotificationStackSlot,
            moveUp: Boolean
        ): NotificationStackSlot {
            return if (moveUp) {
                when (slot) {
                    NotificationStackSlot.HIDDEN_TOP -> NotificationStackSlot.FAR_PREVIOUS
                    // Cards at the top edge pile into FAR_PREVIOUS when moving up, and
                    // HIDDEN_BOTTOM stays put when moving down, so no card moves past either end.
                    NotificationStackSlot.FAR_PREVIOUS -> NotificationStackSlot.FAR_PREVIOUS
                    NotificationStackSlot.PREVIOUS -> NotificationStackSlot.FAR_PREVIOUS
                    NotificationStackSlot.SELECTED -> NotificationStackSlot.PREVIOUS
                    NotificationStackSlot.NEXT -> NotificationStackSlot.SELECTED
                    NotificationStackSlot.FAR_NEXT -> NotificationStackSlot.NEXT
                    NotificationStackSlot.EXTRA_NEXT -> NotificationStackSlot.FAR_NEXT
                    NotificationStackSlot.HIDDEN_BOTTOM -> NotificationStackSlot.EXTRA_NEXT
                }
            } else {
                when (slot) {
                    NotificationStackSlot.HIDDEN_TOP -> NotificationStackSlot.FAR_PREVIOUS
                    NotificationStackSlot.FAR_PREVIOUS -> NotificationStackSlot.PREVIOUS
                    NotificationStackSlot.PREVIOUS -> NotificationStackSlot.SELECTED
                    NotificationStackSlot.SELECTED -> NotificationStackSlot.NEXT
                    NotificationStackSlot.NEXT -> NotificationStackSlot.FAR_NEXT
                    NotificationStackSlot.FAR_NEXT -> NotificationStackSlot.EXTRA_NEXT
                    NotificationStackSlot.EXTRA_NEXT -> NotificationStackSlot.HIDDEN_BOTTOM
                    NotificationStackSlot.HIDDEN_BOTTOM -> NotificationStackSlot.HIDDEN_BOTTOM
                }
            }
        }

        // Position, scale, alpha and elevation per stack slot; the cards below the selected one
        // spread over the remaining height depending on how many of them are visible.
        private fun resolveNotificationSpec(slot: NotificationStackSlot): NotificationStackSpec {
            // Uses at least 190 dp so slots have usable positions before layout, when height is
            // still 0.
            val compactHeight = max(height, host.dp(190)).toFloat()
            val topOffset = -host.dp(24).toFloat()
            // Example at 1 px per dp with height 300: topY is 27 - 24 - 20 = -17, PREVIOUS sits at
            // -5, SELECTED at 6 and bottomY at 300 - 4 - 62 - 20 = 214.
            val topY = compactHeight * 0.09f + topOffset + (-20f)
            val previousY = topY + host.dp(12)
            val selectedY = previousY + host.dp(11)
            val cardHeight = host.dp(62).toFloat()
            val bottomY = compactHeight - host.dp(4) - cardHeight + (-20f)
            // Counts visible cards below the selection, from 0 to 3: with four or more
            // notifications, NEXT lands at 208 × 0.4 + 6 = 89.2 and FAR_NEXT at 208 × 0.72 + 6 =
            // 155.76 in that example.
            val visibleBelowCount = min(3, max(0, notifications.size - 1))
            val nextY = when (visibleBelowCount) {
                0 -> selectedY
                1 -> bottomY
                2 -> (bottomY - selectedY) * 0.66f + selectedY
                else -> (bottomY - selectedY) * 0.4f + selectedY
            }
            val farNextY = if (visibleBelowCount == 0 || visibleBelowCount == 1 || visibleBelowCount == 2) {
                bottomY
            } else {
                (bottomY - selectedY) * 0.72f + selectedY
            }
            // Off-screen start position for a card entering from below, 300 px in that example.
            val hiddenBottomY = compactHeight + (-20f) + host.dp(20)
            return when (slot) {
                NotificationStackSlot.HIDDEN_TOP -> NotificationStackSpec(top = topY, scale = 0.940f, alpha = 0.00f, elevation = 0f)
                NotificationStackSlot.PREVIOUS -> NotificationStackSpec(top = previousY, scale = 0.985f, alpha = 0.76f, elevation = host.dp(10).toFloat())
                NotificationStackSlot.SELECTED -> NotificationStackSpec(top = selectedY, scale = 1.000f, alpha = 1.00f, elevation = host.dp(22).toFloat())
                NotificationStackSlot.NEXT -> NotificationStackSpec(top = nextY, scale = 0.980f, alpha = 0.80f, elevation = host.dp(12).toFloat())
                NotificationStackSlot.FAR_NEXT -> NotificationStackSpec(top = farNextY, scale = 0.950f, alpha = 0.50f, elevation = host.dp(6).toFloat())
                NotificationStackSlot.EXTRA_NEXT -> NotificationStackSpec(top = bottomY, scale = 0.920f, alpha = 0.30f, elevation = host.dp(2).toFloat())
                NotificationStackSlot.HIDDEN_BOTTOM -> NotificationStackSpec(top = hiddenBottomY, scale = 0.900f, alpha = 0.00f, elevation = 0f)
                NotificationStackSlot.FAR_PREVIOUS -> NotificationStackSpec(top = topY, scale = 0.960f, alpha = 0.34f, elevation = host.dp(6).toFloat())
            }
        }

        /**
         * Linear interpolation: progress 0 returns start, 1 returns end, and 0.5 between 10 and 20
         * gives 15.
         */
        private fun lerp(start: Float, end: Float, progress: Float): Float {
            return start + ((end - start) * progress)
        }
    }

}
