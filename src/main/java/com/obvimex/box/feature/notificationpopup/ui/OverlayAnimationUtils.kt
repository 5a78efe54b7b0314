/*
 * Runs short show, hide and emphasis animations on overlay views through ViewPropertyAnimator.
 * Each entry point first cancels the view's running animation, switches it to a hardware layer,
 * and returns it to no layer in the end action. ViewPropertyAnimator skips that end action when an
 * animation is cancelled, so a caller's endAction also does not fire if a newer call interrupts
 * it. Where scaling matters, the pivot is set to the bottom center inside post, after layout has
 * given the view its size.
 */
package com.obvimex.box.feature.notificationpopup.ui

import android.view.View
import android.view.animation.PathInterpolator

object OverlayAnimationUtils {
    /**
     * Cubic Bézier curves; the expand curve's first control point at y 0.86 makes it cover most of
     * its change early.
     */
    private val enterInterpolator = PathInterpolator(0.18f, 0f, 0.16f, 1f)
    private val expandInterpolator = PathInterpolator(0.18f, 0.86f, 0.16f, 1f)
    private val collapseInterpolator = PathInterpolator(0.36f, 0f, 0.18f, 1f)

    fun animateInFromBottom(view: View, distancePx: Float) {
        view.animate().cancel()
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // Start values apply at once so the view stays hidden until the posted animation runs;
        // with distancePx 100 it begins 65px low.
        view.alpha = 0f
        view.translationY = distancePx * 0.65f
        view.scaleX = 0.994f
        view.scaleY = 0.978f
        view.post {
            view.pivotX = view.width / 2f
            view.pivotY = view.height.toFloat()
            view.animate()
                .alpha(1f)
                .translationY(0f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(180L)
                .setInterpolator(enterInterpolator)
                .withLayer()
                .withEndAction { view.setLayerType(View.LAYER_TYPE_NONE, null) }
                .start()
        }
    }

    fun animateExpandFromBar(
        view: View,
        distancePx: Float,
        startScaleX: Float = 0.92f,
        startScaleY: Float = 0.82f,
        endAction: (() -> Unit)? = null
    ) {
        view.animate().cancel()
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        view.post {
            view.pivotX = view.width / 2f
            view.pivotY = view.height.toFloat()
            // Unlike the enter animation, start values here wait for the post, so the view keeps
            // its current look until then.
            view.alpha = 0.18f
            view.translationY = distancePx * 0.55f
            view.scaleX = startScaleX
            view.scaleY = startScaleY
            view.animate()
                .alpha(1f)
                .translationY(0f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(320L)
                .setInterpolator(expandInterpolator)
                .withLayer()
                .withEndAction {
                    view.setLayerType(View.LAYER_TYPE_NONE, null)
                    endAction?.invoke()
                }
                .start()
        }
    }

    fun animateOutToBottom(view: View, distancePx: Float, endAction: (() -> Unit)? = null) {
        view.animate().cancel()
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // No pivot is set here, so scaling uses whatever pivot the view already has.
        view.animate()
            .alpha(0f)
            .translationY(distancePx * 0.58f)
            .scaleX(0.992f)
            .scaleY(0.976f)
            .setDuration(150L)
            .setInterpolator(collapseInterpolator)
            .withLayer()
            .withEndAction {
                view.setLayerType(View.LAYER_TYPE_NONE, null)
                endAction?.invoke()
            }
            .start()
    }

    fun animateCollapseToBar(view: View, distancePx: Float, endAction: (() -> Unit)? = null) {
        view.animate().cancel()
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        view.post {
            view.pivotX = view.width / 2f
            view.pivotY = view.height.toFloat()
            view.animate()
                .alpha(0f)
                .translationY(distancePx * 0.52f)
                .scaleX(0.90f)
                .scaleY(0.80f)
                .setDuration(280L)
                .setInterpolator(collapseInterpolator)
                .withLayer()
                .withEndAction {
                    view.setLayerType(View.LAYER_TYPE_NONE, null)
                    endAction?.invoke()
                }
                .start()
        }
    }

    /**
     * Grows 3% over 90ms with the default interpolator, then settles back over 120ms; the layer is
     * dropped only after the second phase.
     */
    fun animatePulse(view: View) {
        view.animate().cancel()
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        view.animate()
            .scaleX(1.03f)
            .scaleY(1.03f)
            .setDuration(90L)
            .withLayer()
            .withEndAction {
                view.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(120L)
                    .setInterpolator(enterInterpolator)
                    .withLayer()
                    .withEndAction { view.setLayerType(View.LAYER_TYPE_NONE, null) }
                    .start()
            }
            .start()
    }
}
