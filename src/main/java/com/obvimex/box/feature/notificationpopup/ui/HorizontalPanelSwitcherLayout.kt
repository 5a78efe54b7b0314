/*
 * Shows one of several stacked full-size pages at a time and switches between them with a
 * horizontal slide, either from code through setCurrentPage or from a swipe. Page indices wrap, so
 * stepping past the last page reaches the first. Touch handling follows the finger with a damped
 * offset and, on release, picks the next or previous page by distance or fling speed.
 * animatePageTransition slides both pages, and only its end action commits currentPage and calls
 * onPageChanged. syncCurrentPageState returns every page to rest between switches.
 */
package com.obvimex.box.feature.notificationpopup.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.math.max

class HorizontalPanelSwitcherLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    var onPageChanged: ((Int) -> Unit)? = null
    /**
     * Every assignment passes through normalizePageIndex, so it stays within the children or is 0
     * when there are none. During a slide it still names the outgoing page until the animation
     * ends.
     */
    var currentPage: Int = 0
        private set

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val minimumFlingVelocity = ViewConfiguration.get(context).scaledMinimumFlingVelocity
    private var velocityTracker: VelocityTracker? = null

    private var downX = 0f
    private var downY = 0f
    private var dragging = false
    private var isAnimating = false
    /**
     * Direction for the next slide: 1 or 0 brings the incoming page in from the right, -1 from the
     * left. It is reset to 0 when a slide finishes.
     */
    private var pendingDirection = 0

    fun setPages(pages: List<View>) {
        removeAllViews()
        pages.forEach { page ->
            addView(
                page,
                LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
                )
            )
        }
        // max(0, ...) keeps the range valid for an empty list, where coerceIn(0, -1) would throw.
        // For example, page 5 with 3 new pages becomes 2.
        currentPage = normalizePageIndex(currentPage.coerceIn(0, max(0, childCount - 1)))
        requestLayout()
        post { syncCurrentPageState() }
    }

    fun setCurrentPage(index: Int, animated: Boolean, notify: Boolean = true) {
        val target = normalizePageIndex(index)
        if (target == currentPage || childCount == 0) {
            syncCurrentPageState()
            return
        }
        // Pages wrap around, so the direct neighbours decide the slide direction first.
        pendingDirection = if (
            target == normalizePageIndex(currentPage + 1) ||
            (target != normalizePageIndex(currentPage - 1) && target > currentPage)
        ) {
            // With 4 pages and current 0, target 1 is forward. Target 3 equals the previous
            // neighbour, so it slides backward. Target 2 is neither neighbour, and 2 > 0 makes it
            // forward.
            1
        } else {
            -1
        }
        if (animated) {
            animatePageTransition(target, notify)
        } else {
            currentPage = target
            syncCurrentPageState()
            if (notify) {
                onPageChanged?.invoke(currentPage)
            }
        }
    }

    /**
     * Measures in two passes so every page gets the same height. The first pass measures each page
     * with wrap-content height to find the tallest. The layout then resolves its own height and
     * remeasures every page at exactly the inner height, so switching pages never resizes the
     * panel. Example: pages 120 and 200 px tall with 8 px vertical padding under an AT_MOST 400
     * spec give 216 px, and every page is remeasured to 200.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val exactWidthSpec = MeasureSpec.makeMeasureSpec(
            (width - paddingLeft - paddingRight).coerceAtLeast(0),
            MeasureSpec.EXACTLY
        )
        val childHeightSpec = getChildMeasureSpec(
            heightMeasureSpec,
            paddingTop + paddingBottom,
            LayoutParams.WRAP_CONTENT
        )
        var maxChildHeight = 0
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            child.measure(exactWidthSpec, childHeightSpec)
            maxChildHeight = max(maxChildHeight, child.measuredHeight)
        }
        val measuredHeight = resolveSize(
            maxChildHeight + paddingTop + paddingBottom,
            heightMeasureSpec
        )
        val measuredChildHeight = (measuredHeight - paddingTop - paddingBottom).coerceAtLeast(0)
        val exactChildHeightSpec = MeasureSpec.makeMeasureSpec(
            measuredChildHeight,
            MeasureSpec.EXACTLY
        )
        for (index in 0 until childCount) {
            getChildAt(index).measure(exactWidthSpec, exactChildHeightSpec)
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), measuredHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val childLeft = paddingLeft
        val childTop = paddingTop
        val childRight = right - left - paddingRight
        val childBottom = bottom - top - paddingBottom
        for (index in 0 until childCount) {
            getChildAt(index).layout(childLeft, childTop, childRight, childBottom)
        }
        if (!isAnimating) {
            syncCurrentPageState()
        }
    }

    /**
     * Takes the gesture from the children only when the finger has moved past the slop and more
     * horizontally than vertically. Returning true sends the rest of the gesture to onTouchEvent.
     * The parent is asked not to intercept so an enclosing scroller cannot take the drag.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                dragging = false
                obtainVelocityTracker().addMovement(ev)
            }
            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.addMovement(ev)
                val dx = ev.x - downX
                val dy = ev.y - downY
                if (abs(dx) > touchSlop && abs(dx) > abs(dy)) {
                    dragging = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                    return true
                }
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> recycleVelocityTracker()
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // Reached when no child consumed the down: running slides are cancelled and the pages
            // snap to rest. Cancelling skips withEndAction, so an interrupted switch stays on the
            // old page with no callback.
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                obtainVelocityTracker().addMovement(event)
                isAnimating = false
                for (index in 0 until childCount) {
                    getChildAt(index).animate().cancel()
                }
                syncCurrentPageState()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.addMovement(event)
                val dx = event.x - downX
                val dy = event.y - downY
                if (!dragging && abs(dx) > touchSlop && abs(dx) > abs(dy)) {
                    dragging = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                if (dragging) {
                    // The page trails the finger at reduced speed: a 100 px drag moves it 24 px.
                    currentPageView()?.translationX = dx * DRAG_RESISTANCE
                    return true
                }
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    velocityTracker?.addMovement(event)
                    val dx = event.x - downX
                    val target = resolveTargetPage(
                        deltaX = dx,
                        velocityX = currentVelocityX()
                    )
                    dragging = false
                    recycleVelocityTracker()
                    if (target == currentPage) {
                        currentPageView()?.animate()
                            ?.translationX(0f)
                            ?.setDuration(140L)
                            ?.setInterpolator(PAGE_INTERPOLATOR)
                            ?.withLayer()
                            ?.start()
                    } else {
                        currentPageView()?.translationX = 0f
                        // A leftward drag (negative dx) chose the next page, so the new page
                        // enters from the right. The slide starts from rest, not from the dragged
                        // offset.
                        pendingDirection = if (dx < 0f) 1 else -1
                        animatePageTransition(target = target)
                    }
                    return true
                }
                if (event.actionMasked == MotionEvent.ACTION_UP) {
                    performClick()
                }
                recycleVelocityTracker()
            }
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    /**
     * Without a current view it commits the target at once, and a missing target view changes
     * nothing. All animations are cancelled and all pages reset first, so an earlier slide cannot
     * leave a page offset. The target is then placed one page width off screen: on a 1000 px panel
     * a forward switch starts it at +1000 while the current page heads to -1000. The 1 px floor
     * keeps the offset nonzero before the first layout.
     */
    private fun animatePageTransition(target: Int, notifyListener: Boolean = true) {
        val currentView = currentPageView() ?: run {
            currentPage = target
            syncCurrentPageState()
            if (notifyListener) {
                onPageChanged?.invoke(currentPage)
            }
            return
        }
        val targetView = getChildAt(target) ?: return
        if (currentView === targetView) {
            syncCurrentPageState()
            return
        }
        val forward = pendingDirection >= 0
        val width = pageWidth().toFloat().coerceAtLeast(1f)
        val outgoingTarget = if (forward) -width else width
        val incomingStart = if (forward) width else -width
        for (index in 0 until childCount) {
            getChildAt(index).animate().cancel()
        }
        syncCurrentPageState()
        targetView.visibility = VISIBLE
        targetView.alpha = 1f
        targetView.translationX = incomingStart
        isAnimating = true
        currentView.animate()
            .translationX(outgoingTarget)
            .setDuration(PAGE_SWITCH_DURATION_MS)
            .setInterpolator(PAGE_INTERPOLATOR)
            .withLayer()
            .start()
        targetView.animate()
            .translationX(0f)
            .setDuration(PAGE_SWITCH_DURATION_MS)
            .setInterpolator(PAGE_INTERPOLATOR)
            .withLayer()
            .withEndAction {
                // Only the incoming page's end action commits the switch, so currentPage, the rest
                // state and the listener update together.
                isAnimating = false
                currentPage = target
                pendingDirection = 0
                syncCurrentPageState()
                if (notifyListener) {
                    onPageChanged?.invoke(currentPage)
                }
            }
            .start()
    }

    private fun syncCurrentPageState() {
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            child.visibility = if (index == currentPage) VISIBLE else INVISIBLE
            child.translationX = 0f
            child.alpha = 1f
        }
    }

    /**
     * A release switches when the drag exceeds 14% of the page width or the speed exceeds four
     * times the system minimum fling velocity. On a 1000 px page a 150 px drag switches and a 100
     * px drag does not. The sign of the finger distance picks next or previous, with wrapping.
     */
    private fun resolveTargetPage(deltaX: Float, velocityX: Float): Int {
        val width = pageWidth().coerceAtLeast(1)
        val shouldSwitch = abs(deltaX) > width * PAGE_SWITCH_DISTANCE_RATIO ||
            abs(velocityX) > minimumFlingVelocity * FAST_FLING_MULTIPLIER
        if (!shouldSwitch) {
            return currentPage
        }
        return if (deltaX < 0f) {
            normalizePageIndex(currentPage + 1)
        } else {
            normalizePageIndex(currentPage - 1)
        }
    }

    private fun currentPageView(): View? = getChildAt(currentPage)

    private fun pageWidth(): Int = (width - paddingLeft - paddingRight).coerceAtLeast(0)

    /**
     * Wraps any index, including negatives, into range: with 3 pages, -1 becomes 2 and 4 becomes
     * 1. With no pages it returns 0 instead of dividing by zero.
     */
    private fun normalizePageIndex(index: Int): Int {
        if (childCount <= 0) {
            return 0
        }
        return ((index % childCount) + childCount) % childCount
    }

    private fun obtainVelocityTracker(): VelocityTracker {
        return (velocityTracker ?: VelocityTracker.obtain().also { velocityTracker = it })
            .also { it.clear() }
    }

    private fun recycleVelocityTracker() {
        velocityTracker?.recycle()
        velocityTracker = null
    }

    /**
     * Units of 1000 give pixels per second. With no tracker the speed is 0, so only distance can
     * trigger a switch.
     */
    private fun currentVelocityX(): Float {
        val tracker = velocityTracker ?: return 0f
        tracker.computeCurrentVelocity(VELOCITY_UNITS_PER_SECOND)
        return tracker.xVelocity
    }

    companion object {
        private const val PAGE_SWITCH_DISTANCE_RATIO = 0.14f
        private const val FAST_FLING_MULTIPLIER = 4
        private const val DRAG_RESISTANCE = 0.24f
        private const val VELOCITY_UNITS_PER_SECOND = 1000
        private const val PAGE_SWITCH_DURATION_MS = 180L
        private val PAGE_INTERPOLATOR = PathInterpolator(0.18f, 0f, 0.16f, 1f)
    }
}
