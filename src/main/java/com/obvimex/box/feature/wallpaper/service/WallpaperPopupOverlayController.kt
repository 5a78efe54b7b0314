package com.obvimex.box.feature.wallpaper.service

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import coil.load
import com.obvimex.box.R
import com.obvimex.box.core.media.StoredMediaResolver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 悬浮弹窗卡片（蓝牙连接、NFC 标签触发）。
 *
 * The window looks like OverlayPopupPreviewCard: title, front image or placeholder, and the
 * "apply wallpaper" / "done" buttons. Apply sets wallpaperUri (the profile's wallpaper path) as the
 * still wallpaper. Call from the main thread; needs the overlay permission.
 */
class WallpaperPopupOverlayController(context: Context) {

    private val appContext = context.applicationContext
    private val windowManager = appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var popupView: View? = null

    fun show(title: String, imageUri: String?, wallpaperUri: String?, placeholderResId: Int) {
        // A newer popup replaces the one on screen.
        dismiss()
        val view = createCard(title, imageUri, wallpaperUri, placeholderResId)
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.CENTER
        }
        // Without the overlay permission addView throws; the popup is then skipped.
        runCatching { windowManager.addView(view, params) }
            .onSuccess { popupView = view }
            .onFailure { Log.w(TAG, "Unable to show overlay popup", it) }
    }

    fun destroy() {
        dismiss()
        scope.cancel()
    }

    private fun dismiss() {
        val view = popupView ?: return
        popupView = null
        runCatching { windowManager.removeView(view) }
    }

    private fun createCard(
        title: String,
        imageUri: String?,
        wallpaperUri: String?,
        placeholderResId: Int
    ): View {
        val card = LinearLayout(appContext).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(20), dp(16), dp(20), dp(16))
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = dp(12).toFloat()
            }
        }
        card.addView(TextView(appContext).apply {
            text = title
            setTextColor(0xFF111111.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
        })
        val image = ImageView(appContext).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        // Null and blank URIs show the fixed 90dp placeholder, as in the preview card.
        if (imageUri.isNullOrBlank()) {
            image.setImageResource(placeholderResId)
            card.addView(image, LinearLayout.LayoutParams(dp(90), dp(90)).apply { setMargins(0, dp(10), 0, dp(12)) })
        } else {
            image.load(StoredMediaResolver.toUiModel(imageUri)) { error(placeholderResId) }
            card.addView(image, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(226)).apply { setMargins(0, dp(10), 0, dp(12)) })
        }
        val buttons = LinearLayout(appContext).apply { orientation = LinearLayout.HORIZONTAL }
        if (!wallpaperUri.isNullOrBlank()) {
            buttons.addView(Button(appContext).apply {
                text = appContext.getString(R.string.nfc_popup_apply_button)
                setOnClickListener {
                    dismiss()
                    scope.launch { WallpaperUtils.applyStillWallpaper(appContext, wallpaperUri) }
                }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(12) })
        }
        buttons.addView(Button(appContext).apply {
            text = appContext.getString(R.string.nfc_popup_done_button)
            setOnClickListener { dismiss() }
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        card.addView(buttons, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        return LinearLayout(appContext).apply {
            setPadding(dp(24), 0, dp(24), 0)
            addView(card, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
    }

    private fun dp(value: Int): Int = (value * appContext.resources.displayMetrics.density).toInt()

    private companion object {
        const val TAG = "WallpaperPopupOverlay"
    }
}
