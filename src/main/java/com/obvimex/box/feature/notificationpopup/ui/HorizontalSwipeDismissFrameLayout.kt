/*
 * Lets the user drag the whole layout sideways, fading it as it moves. On release it either slides
 * off screen and then calls onDismiss, or springs back. Raw screen coordinates are used because
 * the view itself moves with translationX, so local coordinates would shift under the finger.
 * Intercepting takes over only drags that are mostly horizontal, leaving taps and vertical moves
 * to the children.
 */
package com.obvimex.box.feature.notificationpopup.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

class HorizontalSwipeDismissFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    var onDismiss: (() -> Unit)? = null

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downRawX = 0f
    private var downRawY = 0f
    private var interceptingDrag = false

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downRawX = ev.rawX
                downRawY = ev.rawY
                interceptingDrag = false
            }

            MotionEvent.ACTION_MOVE -> {
                val dx = ev.rawX - downRawX
                val dy = ev.rawY - downRawY
                if (abs(dx) > touchSlop && abs(dx) > abs(dy)) {
                    interceptingDrag = true
                    return true
                }
            }

            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                interceptingDrag = false
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downRawX = event.rawX
                downRawY = event.rawY
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - downRawX
                // Here only the horizontal slop is checked, since a child did not take the down.
                if (!interceptingDrag && abs(dx) > touchSlop) {
                    interceptingDrag = true
                }
                if (interceptingDrag) {
                    translationX = dx
                    // Fading is capped at 45%. On a 400 px wide view a 160 px drag gives alpha
                    // 0.75, and a 320 px drag hits the cap at 0.55.
                    alpha = 1f - (abs(dx) / (width.coerceAtLeast(1) * 1.6f)).coerceIn(0f, 0.45f)
                    return true
                }
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                if (interceptingDrag) {
                    // The view must have travelled more than 22% of its width; on a 400 px view
                    // that is 88 px.
                    val threshold = width * DISMISS_THRESHOLD_RATIO
                    val shouldDismiss = abs(translationX) > threshold
                    if (shouldDismiss) {
                        val targetX = if (translationX >= 0f) width.toFloat() else -width.toFloat()
                        animate()
                            .translationX(targetX)
                            .alpha(0f)
                            .setDuration(160L)
                            .withEndAction {
                                // onDismiss runs only after the slide-out completes.
                                onDismiss?.invoke()
                            }
                            .start()
                    } else {
                        animate()
                            .translationX(0f)
                            .alpha(1f)
                            .setDuration(180L)
                            .start()
                    }
                    interceptingDrag = false
                    return true
                }
                if (event.actionMasked == MotionEvent.ACTION_UP) {
                    performClick()
                }
            }
        }
        return super.onTouchEvent(event)
    }

    companion object {
        private const val DISMISS_THRESHOLD_RATIO = 0.22f
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
}
