package com.obvimex.box.feature.notificationpopup.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * Root of the dialog-backed panel. A downward drag moves the content with the finger; past the
 * threshold onDismiss runs (the owner animates the window away), otherwise the content springs
 * back. Upward drags are ignored.
 */
class SwipeDismissFrameLayout @JvmOverloads constructor(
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
                if (dy > touchSlop && dy > abs(dx)) {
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
                val dy = event.rawY - downRawY
                if (!interceptingDrag && dy > touchSlop) {
                    interceptingDrag = true
                }
                if (interceptingDrag) {
                    translationY = dy.coerceAtLeast(0f)
                    alpha = 1f - (translationY / (height.coerceAtLeast(1) * 1.6f)).coerceIn(0f, 0.45f)
                    return true
                }
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                if (interceptingDrag) {
                    interceptingDrag = false
                    if (translationY > height * DISMISS_THRESHOLD_RATIO) {
                        onDismiss?.invoke()
                    } else {
                        animate()
                            .translationY(0f)
                            .alpha(1f)
                            .setDuration(180L)
                            .start()
                    }
                    return true
                }
                if (event.actionMasked == MotionEvent.ACTION_UP) {
                    performClick()
                }
            }
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    companion object {
        private const val DISMISS_THRESHOLD_RATIO = 0.22f
    }
}
