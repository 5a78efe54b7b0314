/*
 * Takes every touch on this layout and turns it into one of three gestures, each measured against
 * the bounds of its first child: a tap, an upward swipe or a long press. On ACTION_DOWN it stores
 * the raw screen position and checks the touch point against the child's bounds, widened by
 * separate tap and swipe margins. If a long-press action is set, it also schedules a delayed
 * runnable on the main looper. ACTION_MOVE fires onSwipeUp at most once per gesture and sets flags
 * when movement passes the tap or long-press slop, and ACTION_UP fires onTap only if nothing else
 * has claimed the gesture. Both UP and CANCEL cancel the pending long press and clear every
 * per-gesture flag.
 */
package com.obvimex.box.feature.notificationpopup.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

class BottomGestureFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    companion object {
        /**
         * These margins are plain pixels, not scaled for screen density, and the tap region
         * reaches further below the child than beside or above it.
         */
        const val DEFAULT_TAP_REGION_ABOVE_PX = 3
        const val DEFAULT_TAP_REGION_HORIZONTAL_PX = 3
        const val DEFAULT_TAP_REGION_BELOW_PX = 10
        private const val LONG_PRESS_TIMEOUT_MS = 500L
    }

    var onTap: (() -> Unit)? = null
    var onSwipeUp: (() -> Unit)? = null
    var onLongPressAction: (() -> Unit)? = null

    var tapRegionHorizontalPx: Int = DEFAULT_TAP_REGION_HORIZONTAL_PX
    var tapRegionAbovePx: Int = DEFAULT_TAP_REGION_ABOVE_PX
    var tapRegionBelowPx: Int = DEFAULT_TAP_REGION_BELOW_PX

    /**
     * The three thresholds come from the system touch slop, so with a slop of 8 px a swipe needs
     * more than 16 px of upward travel, a tap is lost past 8 px and a long press is cancelled past
     * 80 px.
     */
    private val minimumSwipeDistance = ViewConfiguration.get(context).scaledTouchSlop * 2
    private val tapSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val longPressSlop = ViewConfiguration.get(context).scaledTouchSlop * 10
    private val handler = Handler(Looper.getMainLooper())

    /**
     * The swipe margins start at zero, so a swipe must begin inside the child's own bounds unless
     * a caller widens them.
     */
    var swipeRegionHorizontalPx: Int = 0
    var swipeRegionAbovePx: Int = 0
    var swipeRegionBelowPx: Int = 0
    private var downRawX: Float = 0f
    private var downRawY: Float = 0f
    private var downWithinTapRegion: Boolean = false
    private var downWithinSwipeRegion: Boolean = false
    private var handledSwipe: Boolean = false
    private var longPressTriggered: Boolean = false
    private var movedTooFarForTap: Boolean = false
    private var movedTooFarForLongPress: Boolean = false
    private var touchActive: Boolean = false

    /**
     * The state is checked again when this runs, because the gesture may have ended, turned into a
     * swipe or moved too far before the timeout. Setting longPressTriggered stops ACTION_UP from
     * also firing a tap.
     */
    private val longPressRunnable = Runnable {
        val action = onLongPressAction ?: return@Runnable
        if (!touchActive || !downWithinTapRegion || handledSwipe || movedTooFarForLongPress) {
            return@Runnable
        }
        longPressTriggered = true
        action.invoke()
    }

    // Every touch is handled by this layout rather than by its children.
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean = true

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                isPressed = true
                touchActive = true
                downRawX = event.rawX
                downRawY = event.rawY
                handledSwipe = false
                longPressTriggered = false
                movedTooFarForTap = false
                movedTooFarForLongPress = false
                // The region tests use event.x and event.y, which are in this layout's coordinates
                // like the child's edges. The raw values stored above are used only for the
                // movement deltas.
                downWithinTapRegion = isPointInsidePrimaryChild(
                    x = event.x,
                    y = event.y,
                    extraLeftPx = tapRegionHorizontalPx,
                    extraTopPx = tapRegionAbovePx,
                    extraRightPx = tapRegionHorizontalPx,
                    extraBottomPx = tapRegionBelowPx,
                )
                downWithinSwipeRegion = isPointInsidePrimaryChild(
                    x = event.x,
                    y = event.y,
                    extraLeftPx = swipeRegionHorizontalPx,
                    extraTopPx = swipeRegionAbovePx,
                    extraRightPx = swipeRegionHorizontalPx,
                    extraBottomPx = swipeRegionBelowPx,
                )
                // Any runnable left over from an earlier gesture is removed before a new one may
                // be scheduled.
                handler.removeCallbacks(longPressRunnable)
                if (downWithinTapRegion && onLongPressAction != null) {
                    handler.postDelayed(longPressRunnable, LONG_PRESS_TIMEOUT_MS)
                }
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - downRawX
                val dy = event.rawY - downRawY
                // Screen y grows downward, so an upward swipe has a negative dy that is larger
                // than twice the slop and is more vertical than horizontal. For example, with dx 5
                // and dy -20 at slop 8, the swipe fires.
                if (downWithinSwipeRegion && !handledSwipe && dy < -minimumSwipeDistance &&
                    abs(dy) > abs(dx)
                ) {
                    handledSwipe = true
                    handler.removeCallbacks(longPressRunnable)
                    onSwipeUp?.invoke()
                    return true
                }
                // Once set, these flags stay set until UP or CANCEL, so moving back to the
                // starting point does not bring back the tap or the long press.
                if (!movedTooFarForTap && (abs(dx) > tapSlop || abs(dy) > tapSlop)) {
                    movedTooFarForTap = true
                }
                if (!movedTooFarForLongPress &&
                    onLongPressAction != null &&
                    (abs(dx) > longPressSlop || abs(dy) > longPressSlop)
                ) {
                    movedTooFarForLongPress = true
                    handler.removeCallbacks(longPressRunnable)
                }
                return true
            }

            MotionEvent.ACTION_UP -> {
                isPressed = false
                touchActive = false
                handler.removeCallbacks(longPressRunnable)
                // A tap needs a down inside the tap region, with no swipe, no long press and no
                // movement past the slop. performClick runs before onTap.
                if (downWithinTapRegion &&
                    !handledSwipe &&
                    !longPressTriggered &&
                    !movedTooFarForTap
                ) {
                    performClick()
                    onTap?.invoke()
                }
                // The flags are reset here so the next gesture starts clean.
                handledSwipe = false
                longPressTriggered = false
                movedTooFarForTap = false
                movedTooFarForLongPress = false
                downWithinTapRegion = false
                downWithinSwipeRegion = false
                return true
            }

            // This does the same cleanup as UP but never fires a tap.
            MotionEvent.ACTION_CANCEL -> {
                isPressed = false
                touchActive = false
                handler.removeCallbacks(longPressRunnable)
                handledSwipe = false
                longPressTriggered = false
                movedTooFarForTap = false
                movedTooFarForLongPress = false
                downWithinTapRegion = false
                downWithinSwipeRegion = false
                return true
            }
        }

        // Other actions, such as a second pointer going down, are also consumed.
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    /**
     * Only the first child is tested, and with no child the result is false. Each edge is pushed
     * out by its margin and both ends are inclusive, so for a child spanning x 0..100 with a 3 px
     * horizontal margin, x from -3 to 103 counts as inside.
     */
    private fun isPointInsidePrimaryChild(
        x: Float,
        y: Float,
        extraLeftPx: Int = 0,
        extraTopPx: Int = 0,
        extraRightPx: Int = 0,
        extraBottomPx: Int = 0,
    ): Boolean {
        return (getChildAt(0)?.run {
            val left = getLeft() - extraLeftPx
            val top = getTop() - extraTopPx
            val right = getRight() + extraRightPx
            val bottom = getBottom() + extraBottomPx
            x in left.toFloat()..right.toFloat() && y in top.toFloat()..bottom.toFloat()
        } ?: false)
    }
}
