/*
 * Builds the recent-tasks control page: a titled card holding an optional hint line and a content
 * area, which renderSnapshot fills with a placeholder or with a vertical wheel of task cards.
 * createControlPage must run first; its RecentTasksPageBinding is passed back into each
 * renderSnapshot call, which skips the rebuild when the caller's signature is unchanged. The wheel
 * shows five cards around a selected index and moves them between slots by touch drag or tap,
 * interpolating each card's offset, scale, alpha and elevation from per-slot specs. Task launches,
 * permission settings, haptics, sizes and colours all go through the host.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle
import com.obvimex.box.feature.notificationpopup.data.model.NotificationSystemControlPage
import kotlin.math.abs
import kotlin.math.max

/**
 * Holds no page state of its own; everything that must survive between renders lives in the
 * binding and in the caller's stored signature.
 */
internal class RecentTasksPageRenderer(
    private val context: Context,
    private val host: NotificationPopupDynamicPageHost
) {

    /**
     * Returns the page root together with the binding renderSnapshot needs; the content area
     * starts empty, so the first renderSnapshot call always fills it.
     */
    fun createControlPage(
        snapshot: RecentTasksPageSnapshot,
        visualStyle: NotificationPopupVisualStyle
    ): RecentTasksPageView {
        // Vertical stack: title, hint, then the content host, in that order.
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = host.createMusicCardBackground(visualStyle)
            setPadding(host.dp(16), host.dp(16), host.dp(16), host.dp(16))
        }
        content.addView(
            TextView(context).apply {
                text = NotificationSystemControlPage.RECENTS.displayName
                setTextColor(host.primaryTextColor(visualStyle))
                textSize = 18f
                typeface = Typeface.DEFAULT_BOLD
            }
        )
        // Hidden until renderSnapshot finds something to report; single-line and end-ellipsized so
        // it never pushes the content host down by more than one line.
        val hintView = TextView(context).apply {
            setTextColor(host.secondaryTextColor(visualStyle))
            textSize = 12f
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            visibility = View.GONE
        }
        content.addView(
            hintView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = host.dp(4)
            }
        )

        // Zero height with weight 1 makes this frame take whatever vertical space is left below
        // the title and hint.
        val contentHost = FrameLayout(context)
        content.addView(
            contentHost,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        )
        // The visual style is kept in the binding so later renders style placeholders and cards
        // the same way as the page shell.
        return RecentTasksPageView(
            root = content,
            binding = RecentTasksPageBinding(
                hintView = hintView,
                contentHost = contentHost,
                visualStyle = visualStyle
            )
        )
    }

    /**
     * Returns the signature the caller should store and pass back as lastRenderSignature next
     * time; the returned value equals renderSignature in both branches.
     */
    fun renderSnapshot(
        snapshot: RecentTasksPageSnapshot,
        binding: RecentTasksPageBinding,
        lastRenderSignature: String,
        renderSignature: String
    ): String {
        // Skips only when the signature matches and something was already rendered, so the first
        // call after createControlPage always builds, even with matching signatures.
        if (lastRenderSignature == renderSignature && binding.contentHost.childCount > 0) {
            return lastRenderSignature
        }
        // Missing usage access takes priority over an empty list; when both hold, only the
        // permission hint is shown.
        val hintText = when {
            !snapshot.hasUsageAccess -> "需要开启使用情况访问权限"
            snapshot.tasks.isEmpty() -> "暂无可显示的后台任务"
            else -> null
        }
        binding.hintView.text = hintText.orEmpty()
        binding.hintView.visibility = if (hintText == null) View.GONE else View.VISIBLE

        // Cleared before every rebuild so exactly one page child sits in the content host.
        binding.contentHost.removeAllViews()
        // Same precedence as the hint: permission placeholder, then empty placeholder, then the
        // wheel.
        val pageContent = when {
            // Only this placeholder is tappable: it opens the usage-access settings and then
            // collapses the popup to its bar.
            !snapshot.hasUsageAccess -> host.createReservedPanelPlaceholder(
                title = "未开启权限",
                description = "点击这里前往使用情况访问设置",
                visualStyle = binding.visualStyle,
                onClick = {
                    host.openUsageAccessSettings()
                    host.collapseToBar()
                }
            )
            snapshot.tasks.isEmpty() -> host.createReservedPanelPlaceholder(
                title = "最近任务为空",
                description = "切到其他应用后，这里会显示最近使用记录",
                visualStyle = binding.visualStyle
            )
            else -> createRecentTasksCarousel(snapshot.tasks, binding.visualStyle)
        }
        // The page child fills the content host, so the wheel's height is whatever space the
        // weighted host got.
        binding.contentHost.addView(
            pageContent,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        (binding.contentHost.layoutParams as? LinearLayout.LayoutParams)?.topMargin =
            host.dp(if (hintText == null) 6 else 14)
        // The top margin set just above only mutates the existing params object, so a layout pass
        // is requested to apply it; the gap is 6dp without a hint and 14dp with one.
        binding.contentHost.requestLayout()
        return renderSignature
    }

    private fun createRecentTasksCarousel(
        recentTasks: List<RecentTaskApp>,
        visualStyle: NotificationPopupVisualStyle
    ): View {
        return VerticalRecentTaskWheelLayout(recentTasks, visualStyle)
    }

    /**
     * Inner class so it can reach the outer context and host; all cards are rebuilt from scratch
     * by render() after every selection change or finished animation, and slot positions live only
     * in each card's tag.
     */
    private inner class VerticalRecentTaskWheelLayout(
        private val recentTasks: List<RecentTaskApp>,
        private val visualStyle: NotificationPopupVisualStyle
    ) : FrameLayout(context) {
        /**
         * Index into recentTasks of the card in the SELECTED slot; always kept in range through
         * wrapTaskIndex.
         */
        private var selectedIndex = 0
        /**
         * Drag origin; updateDragOffset shifts it by one card step each time the selection moves
         * mid-drag.
         */
        private var downY = 0f
        private var downX = 0f
        /**
         * Set once a vertical move passes the 10dp threshold, either in onInterceptTouchEvent or
         * onTouchEvent.
         */
        private var isDragging = false
        /**
         * True for the 220 ms of a settle or step animation; blocks drag moves, taps via
         * setSelected, and size-driven re-renders so they do not tear down cards mid-animation.
         */
        private var isAnimating = false
        private var dragOffsetY = 0f
        /**
         * Shared by every card animation and by the postDelayed that ends it, so the final render
         * lands when the animations finish.
         */
        private val animationDuration = 220L
        private val wheelInterpolator = PathInterpolator(0.18f, 0f, 0.18f, 1f)

        /**
         * Clipping is off so scaled and offset cards can draw past the frame, including the HIDDEN
         * slots that sit above and below it.
         */
        init {
            clipChildren = false
            clipToPadding = false
            isHapticFeedbackEnabled = true
            setPadding(host.dp(4), host.dp(8), host.dp(4), host.dp(8))
            render()
            // The first render runs before layout, when height is 0 and resolveStackSpec falls
            // back to 132dp; this posted render repeats it once a real height is likely known.
            post {
                if (!isAnimating) {
                    render()
                }
            }
        }

        /**
         * Slot positions depend on height, so a resize re-renders unless an animation is running;
         * the animation's own closing render then picks up the new size.
         */
        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            if (!isAnimating) {
                render()
            }
        }

        /**
         * Takes the gesture from clickable child cards only when the move is mostly vertical and
         * at least 10dp; horizontal or short moves still reach the cards as taps.
         */
        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = ev.x
                    downY = ev.y
                    isDragging = false
                }
                MotionEvent.ACTION_MOVE -> {
                    // Returning false while animating leaves moves with the children, so a drag
                    // cannot start during a step animation.
                    if (isAnimating) return false
                    val deltaY = ev.y - downY
                    val deltaX = ev.x - downX
                    if (abs(deltaY) > abs(deltaX) && abs(deltaY) >= host.dp(10)) {
                        isDragging = true
                        setLayerType(LAYER_TYPE_HARDWARE, null)
                        // Stops ancestors, such as a scrolling or paging container, from stealing
                        // the vertical drag once the wheel owns it.
                        parent?.requestDisallowInterceptTouchEvent(true)
                        return true
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    isDragging = false
                }
                MotionEvent.ACTION_UP -> {
                    isDragging = false
                }
            }
            return super.onInterceptTouchEvent(ev)
        }

        /**
         * Claims every gesture that reaches the frame itself, so drags starting on its padding
         * still produce move events.
         */
        @Suppress("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    downY = event.y
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Moves are consumed but ignored during an animation, so the finger cannot
                    // fight the running transition.
                    if (isAnimating) return true
                    val deltaY = event.y - downY
                    val deltaX = event.x - downX
                    // Same threshold as the intercept path, for gestures that started on the frame
                    // rather than on a card.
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
                MotionEvent.ACTION_CANCEL -> {
                    if (isDragging) {
                        cancelDrag()
                        return true
                    }
                }
                // A release without a drag counts as a click on the frame itself; a drag ends
                // through finishDrag instead.
                MotionEvent.ACTION_UP -> {
                    if (isDragging) {
                        finishDrag()
                        return true
                    }
                    performClick()
                }
            }
            return super.onTouchEvent(event)
        }

        override fun performClick(): Boolean {
            super.performClick()
            return true
        }

        /**
         * Turns finger travel into whole selection steps plus a leftover offset; at 1x density
         * with step 64, a pull of -150 moves the selection forward twice, leaving delta -22 and
         * dragOffsetY -22.
         */
        private fun updateDragOffset(pointerY: Float) {
            // With zero or one task the offset stays 0, so finishDrag always settles back.
            if (recentTasks.size <= 1) return
            val step = host.dp(64).toFloat()
            var delta = pointerY - downY
            // Every full card step of drag moves the selection and shifts the drag origin along with it.
            while (delta <= -step) {
                selectedIndex = wrapTaskIndex(selectedIndex + 1)
                downY -= step
                delta = pointerY - downY
                render()
                host.performPanelTickHaptic(this, true)
            }
            while (delta >= step) {
                selectedIndex = wrapTaskIndex(selectedIndex - 1)
                downY += step
                delta = pointerY - downY
                render()
                host.performPanelTickHaptic(this, true)
            }
            // The leftover offset is clamped to 54dp, the same distance
            // applyDragProgressToVisibleCards treats as a full slot move.
            val maxOffset = host.dp(54).toFloat()
            dragOffsetY = delta.coerceIn(-maxOffset, maxOffset)
            applyDragProgressToVisibleCards()
        }

        /**
         * Puts each card partway between its tagged slot and the neighbouring slot in the drag
         * direction; at 1x density an offset of -27 gives progress 0.5, halfway toward the slot
         * above.
         */
        private fun applyDragProgressToVisibleCards() {
            val moveUp = dragOffsetY < 0f
            val progress = (abs(dragOffsetY) / host.dp(54)).coerceIn(0f, 1f)
            for (index in 0 until childCount) {
                val card = getChildAt(index)
                // Cards without a slot tag are skipped; every card render() adds carries one.
                val currentSlot = card.tag as? RecentTaskStackSlot ?: continue
                val targetSlot = resolveDragTargetSlot(currentSlot, moveUp)
                val fromSpec = resolveStackSpec(currentSlot)
                val toSpec = resolveStackSpec(targetSlot)
                applyInterpolatedCardState(card, fromSpec, toSpec, progress)
            }
        }

        /**
         * Releasing at 34dp or more of leftover offset commits one more step in that direction;
         * anything shorter animates back to the current slots.
         */
        private fun finishDrag() {
            val dragThreshold = host.dp(34).toFloat()
            val moveUp = dragOffsetY < 0f
            val shouldMove = abs(dragOffsetY) >= dragThreshold
            isDragging = false
            if (!shouldMove) {
                dragOffsetY = 0f
                settleDragBack()
            } else {
                completeDragTransition(moveUp)
            }
        }

        /**
         * A cancelled gesture never commits a step, whatever the offset was.
         */
        private fun cancelDrag() {
            isDragging = false
            dragOffsetY = 0f
            settleDragBack()
        }

        /**
         * Animates every card one slot along, brings in a new card from the hidden edge, and only
         * then updates selectedIndex and rebuilds, so the selection index and card tags agree
         * until the final render.
         */
        private fun completeDragTransition(moveUp: Boolean) {
            if (isAnimating || recentTasks.size <= 1) return
            isAnimating = true
            setLayerType(LAYER_TYPE_HARDWARE, null)
            host.performPanelTickHaptic(this, true)
            // Moving up reveals the task three past the selection at the bottom; moving down
            // reveals the one three before it at the top, both wrapped around the list.
            val incomingCard = if (moveUp) {
                buildAnimatedCard(
                    taskIndex = selectedIndex + 3,
                    startSlot = RecentTaskStackSlot.HIDDEN_BOTTOM,
                    targetSlot = RecentTaskStackSlot.FAR_NEXT
                )
            } else {
                buildAnimatedCard(
                    taskIndex = selectedIndex - 3,
                    startSlot = RecentTaskStackSlot.HIDDEN_TOP,
                    targetSlot = RecentTaskStackSlot.FAR_PREVIOUS
                )
            }
            // Inserted at index 0 so it draws before the existing cards; its elevation is also the
            // lowest.
            addView(incomingCard.view, 0)
            animateCardToSlot(incomingCard.view, incomingCard.targetSlot)

            // The cards start from their current interpolated drag state, so the animation
            // continues from wherever the finger left them.
            for (index in 0 until childCount) {
                val card = getChildAt(index)
                if (card === incomingCard.view) continue
                val currentSlot = card.tag as? RecentTaskStackSlot ?: continue
                animateCardToSlot(card, resolveDragTargetSlot(currentSlot, moveUp))
            }

            // Moving up selects the next task and moving down the previous one, matching the
            // direction updateDragOffset uses mid-drag.
            postDelayed({
                selectedIndex = wrapTaskIndex(selectedIndex + if (moveUp) 1 else -1)
                dragOffsetY = 0f
                isAnimating = false
                setLayerType(LAYER_TYPE_NONE, null)
                render()
            }, animationDuration)
        }

        /**
         * Animates each card back to its own tagged slot, then re-renders to clear any drag offset
         * and the hardware layer.
         */
        private fun settleDragBack() {
            isAnimating = true
            setLayerType(LAYER_TYPE_HARDWARE, null)
            for (index in 0 until childCount) {
                val card = getChildAt(index)
                val currentSlot = card.tag as? RecentTaskStackSlot ?: continue
                animateCardToSlot(card, currentSlot)
            }
            postDelayed({
                isAnimating = false
                setLayerType(LAYER_TYPE_NONE, null)
                render()
            }, animationDuration)
        }

        /**
         * Cards built here have no select action; they exist only until the closing render
         * replaces them.
         */
        private fun buildAnimatedCard(
            taskIndex: Int,
            startSlot: RecentTaskStackSlot,
            targetSlot: RecentTaskStackSlot
        ): RecentTaskAnimatedCard {
            val task = recentTasks[wrapTaskIndex(taskIndex)]
            val card = createRecentTaskWheelCard(
                task = task,
                visualStyle = visualStyle,
                slot = startSlot,
                onSelect = null
            )
            applyCardSlot(card, startSlot, animated = false)
            return RecentTaskAnimatedCard(
                view = card,
                targetSlot = targetSlot
            )
        }

        /**
         * Tap selection on a neighbour card, ignored during animations; for example, tapping the
         * FAR_NEXT card moves the selection by two.
         */
        private fun setSelected(index: Int) {
            if (isAnimating) return
            selectedIndex = wrapTaskIndex(index)
            host.performPanelTickHaptic(this, true)
            render()
        }

        /**
         * Floor-style modulo that maps any integer into the list; with 5 tasks, -2 becomes 3 and 7
         * becomes 2.
         */
        private fun wrapTaskIndex(index: Int): Int {
            if (recentTasks.isEmpty()) return 0
            val size = recentTasks.size
            return ((index % size) + size) % size
        }

        /**
         * Rebuilds all five visible cards; with fewer than five tasks the wrapped indices repeat,
         * so one task fills every slot with copies of itself.
         */
        private fun render() {
            removeAllViews()
            if (recentTasks.isEmpty()) return
            // Each non-selected entry carries a tap action that captures its offset from the
            // selection at the time it runs, not the index it was built with.
            val visibleEntries = listOf(
                Triple(selectedIndex - 2, RecentTaskStackSlot.FAR_PREVIOUS) { setSelected(selectedIndex - 2) },
                Triple(selectedIndex - 1, RecentTaskStackSlot.PREVIOUS) { setSelected(selectedIndex - 1) },
                Triple(selectedIndex, RecentTaskStackSlot.SELECTED, null),
                Triple(selectedIndex + 1, RecentTaskStackSlot.NEXT) { setSelected(selectedIndex + 1) },
                Triple(selectedIndex + 2, RecentTaskStackSlot.FAR_NEXT) { setSelected(selectedIndex + 2) }
            )
            visibleEntries.forEach { (taskIndex, slot, onSelect) ->
                val card = createRecentTaskWheelCard(
                    task = recentTasks[wrapTaskIndex(taskIndex)],
                    visualStyle = visualStyle,
                    slot = slot,
                    onSelect = onSelect
                )
                addView(card)
                applyCardSlot(card, slot, animated = false)
            }
            // Reapplies any pending drag offset, so a re-render during a drag does not snap cards
            // back to their resting slots.
            if (dragOffsetY != 0f) {
                applyDragProgressToVisibleCards()
            }
        }

        /**
         * Does not update the card's tag, so callers that need the new slot recorded must render
         * afterwards, as both animation paths do.
         */
        private fun animateCardToSlot(card: View, slot: RecentTaskStackSlot) {
            val spec = resolveStackSpec(slot)
            // Cancels any earlier animation on this card so two animations never drive the same
            // properties at once.
            card.animate().cancel()
            card.animate()
                .translationY(spec.top)
                .scaleX(spec.scale)
                .scaleY(spec.scale)
                .alpha(spec.alpha)
                .setInterpolator(wheelInterpolator)
                .setDuration(animationDuration)
                .withLayer()
                .start()
            // Elevation jumps to the target right away rather than animating, so stacking order
            // switches at the start of the step.
            card.elevation = spec.elevation
        }

        private fun applyInterpolatedCardState(
            card: View,
            from: RecentTaskStackSpec,
            to: RecentTaskStackSpec,
            progress: Float
        ) {
            card.translationY = lerp(from.top, to.top, progress)
            card.scaleX = lerp(from.scale, to.scale, progress)
            card.scaleY = lerp(from.scale, to.scale, progress)
            card.alpha = lerp(from.alpha, to.alpha, progress)
            card.elevation = lerp(from.elevation, to.elevation, progress)
        }

        /**
         * Records the slot in the tag; this is the only place a card's tag is set, and drag and
         * animation code read it back from there.
         */
        private fun applyCardSlot(card: View, slot: RecentTaskStackSlot, animated: Boolean) {
            card.tag = slot
            val spec = resolveStackSpec(slot)
            if (animated) {
                animateCardToSlot(card, slot)
            } else {
                card.translationY = spec.top
                card.scaleX = spec.scale
                card.scaleY = spec.scale
                card.alpha = spec.alpha
                card.elevation = spec.elevation
            }
        }

        /**
         * Shifts a slot one step along the stack; moving up, NEXT becomes SELECTED and
         * FAR_PREVIOUS leaves through HIDDEN_TOP, while the HIDDEN slots at the far end stay put.
         */
        private fun resolveDragTargetSlot(slot: RecentTaskStackSlot, moveUp: Boolean): RecentTaskStackSlot {
            return if (moveUp) {
                when (slot) {
                    RecentTaskStackSlot.HIDDEN_BOTTOM -> RecentTaskStackSlot.FAR_NEXT
                    RecentTaskStackSlot.FAR_NEXT -> RecentTaskStackSlot.NEXT
                    RecentTaskStackSlot.NEXT -> RecentTaskStackSlot.SELECTED
                    RecentTaskStackSlot.SELECTED -> RecentTaskStackSlot.PREVIOUS
                    RecentTaskStackSlot.PREVIOUS -> RecentTaskStackSlot.FAR_PREVIOUS
                    RecentTaskStackSlot.FAR_PREVIOUS -> RecentTaskStackSlot.HIDDEN_TOP
                    RecentTaskStackSlot.HIDDEN_TOP -> RecentTaskStackSlot.HIDDEN_TOP
                }
            } else {
                when (slot) {
                    RecentTaskStackSlot.HIDDEN_TOP -> RecentTaskStackSlot.FAR_PREVIOUS
                    RecentTaskStackSlot.FAR_PREVIOUS -> RecentTaskStackSlot.PREVIOUS
                    RecentTaskStackSlot.PREVIOUS -> RecentTaskStackSlot.SELECTED
                    RecentTaskStackSlot.SELECTED -> RecentTaskStackSlot.NEXT
                    RecentTaskStackSlot.NEXT -> RecentTaskStackSlot.FAR_NEXT
                    RecentTaskStackSlot.FAR_NEXT -> RecentTaskStackSlot.HIDDEN_BOTTOM
                    RecentTaskStackSlot.HIDDEN_BOTTOM -> RecentTaskStackSlot.HIDDEN_BOTTOM
                }
            }
        }

        /**
         * Positions are translationY offsets from the frame's top edge for 64dp cards. At 1x
         * density and height 200, centerTop is -5 and the tops run -57, -41, -11, 39, 97, 145 and
         * 179 from HIDDEN_TOP to HIDDEN_BOTTOM.
         */
        private fun resolveStackSpec(slot: RecentTaskStackSlot): RecentTaskStackSpec {
            // Falls back to 132dp while height is still 0 before the first layout.
            val containerHeight = max(height, host.dp(132))
            // 47dp is the 140 px this offset had on a 3x (xxhdpi) screen, now scaled like the 52dp.
            val centerTop = -host.dp(52).toFloat() + host.dp(47)
            // Extra gap that grows by one step per slot away from the selection, pushing outer
            // cards further out.
            val step = host.dp(10).toFloat()
            val outerTop = containerHeight * 0.08f
            // Scale, alpha and elevation peak at SELECTED and fall off outward; the HIDDEN slots
            // are fully transparent, so cards can enter and leave through them unseen.
            return when (slot) {
                RecentTaskStackSlot.HIDDEN_TOP -> RecentTaskStackSpec(
                    top = centerTop - containerHeight * 0.26f,
                    scale = 0.72f,
                    alpha = 0f,
                    elevation = 0f
                )
                RecentTaskStackSlot.FAR_PREVIOUS -> RecentTaskStackSpec(
                    top = centerTop - outerTop - step * 2f,
                    scale = 0.80f,
                    alpha = 0.30f,
                    elevation = host.dp(4).toFloat()
                )
                RecentTaskStackSlot.PREVIOUS -> RecentTaskStackSpec(
                    top = centerTop + containerHeight * 0.02f - step,
                    scale = 0.89f,
                    alpha = 0.62f,
                    elevation = host.dp(9).toFloat()
                )
                RecentTaskStackSlot.SELECTED -> RecentTaskStackSpec(
                    top = centerTop + containerHeight * 0.22f,
                    scale = 1f,
                    alpha = 1f,
                    elevation = host.dp(20).toFloat()
                )
                RecentTaskStackSlot.NEXT -> RecentTaskStackSpec(
                    top = centerTop + containerHeight * 0.46f + step,
                    scale = 0.90f,
                    alpha = 0.66f,
                    elevation = host.dp(11).toFloat()
                )
                RecentTaskStackSlot.FAR_NEXT -> RecentTaskStackSpec(
                    top = centerTop + containerHeight * 0.65f + step * 2f,
                    scale = 0.82f,
                    alpha = 0.34f,
                    elevation = host.dp(6).toFloat()
                )
                RecentTaskStackSlot.HIDDEN_BOTTOM -> RecentTaskStackSpec(
                    top = centerTop + containerHeight * 0.92f,
                    scale = 0.72f,
                    alpha = 0f,
                    elevation = 0f
                )
            }
        }

        /**
         * Linear blend with no clamping; progress is clamped by the caller.
         */
        private fun lerp(start: Float, end: Float, progress: Float): Float {
            return start + (end - start) * progress
        }
    }

    /**
     * Builds one 64dp row: app icon, label with memory-usage line, and a small-window button. Each
     * of the three tap targets does something different.
     */
    private fun createRecentTaskWheelCard(
        task: RecentTaskApp,
        visualStyle: NotificationPopupVisualStyle,
        slot: RecentTaskStackSlot,
        onSelect: (() -> Unit)?
    ): View {
        // Fixed when the card is built; the row's own tap does nothing on the selected card, and
        // only on other cards runs onSelect.
        val isSelected = slot == RecentTaskStackSlot.SELECTED
        // The popup collapses only when the host reports the launch as successful; otherwise it
        // stays open.
        fun launchTaskInSmallWindow() {
            if (host.launchPackageInSmallWindow(task.packageName)) {
                host.collapseToBar()
            }
        }
        fun launchTask() {
            if (host.launchRecentTask(task.packageName)) {
                host.collapseToBar()
            }
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            background = host.createContentCardBackground(visualStyle)
            outlineProvider = ViewOutlineProvider.BACKGROUND
            // Clipping to the background outline is turned off for the CLASSIC style only.
            clipToOutline = visualStyle != NotificationPopupVisualStyle.CLASSIC
            setPadding(host.dp(12), host.dp(10), host.dp(12), host.dp(10))
            isClickable = true
            isFocusable = true
            // Top gravity matters because resolveStackSpec positions cards purely through
            // translationY from the top edge.
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                host.dp(64),
                Gravity.CENTER_HORIZONTAL or Gravity.TOP
            )
            setOnClickListener {
                if (!isSelected) {
                    onSelect?.invoke()
                }
            }
            // The icon launches the task directly, on any card, not just the selected one.
            addView(
                host.createPlainAppIconContainer(
                    icon = task.icon,
                    containerSizeDp = 48,
                    iconSizeDp = 34,
                    onClick = { launchTask() }
                ),
                LinearLayout.LayoutParams(host.dp(48), host.dp(48))
            )
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(
                        TextView(context).apply {
                            text = task.label
                            setTextColor(host.primaryTextColor(visualStyle))
                            textSize = 13f
                            typeface = Typeface.DEFAULT_BOLD
                            maxLines = 1
                            ellipsize = TextUtils.TruncateAt.END
                        },
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                    )
                    addView(
                        TextView(context).apply {
                            text = task.memoryUsageLabel
                            setTextColor(host.secondaryTextColor(visualStyle))
                            textSize = 10.5f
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
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = host.dp(12)
                }
            )
            // Launches the task in a small window through the host; like the icon, it works on
            // every card whatever its slot.
            addView(
                TextView(context).apply {
                    text = "小窗"
                    setTextColor(host.primaryTextColor(visualStyle))
                    textSize = 11f
                    typeface = Typeface.DEFAULT_BOLD
                    gravity = Gravity.CENTER
                    setOnClickListener { launchTaskInSmallWindow() }
                    background = host.createContentCardBackground(visualStyle)
                    setPadding(
                        host.dp(12),
                        host.dp(8),
                        host.dp(12),
                        host.dp(8)
                    )
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    marginStart = host.dp(10)
                }
            )
        }
    }
}
