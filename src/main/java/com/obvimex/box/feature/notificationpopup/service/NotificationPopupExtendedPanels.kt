/*
 * Builds the content of a custom control page in the notification popup. The page shows one of
 * four things: a device information card, a grid of app launch shortcuts, a hosted home-screen
 * widget, or a placeholder. Every view uses the host's context and its dp, color and background
 * helpers, and clicks go back to the host to launch an app and collapse the popup to its bar. The
 * device card loads its picture asynchronously on the host's service scope. The widget view
 * rescales itself on each layout change and reports the new size to the widget host. Shortcut and
 * widget data are read from the package manager and AppWidgetManager when a page is built.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView

import com.obvimex.box.core.device.DevicePanelInfoResolver
import com.obvimex.box.feature.iconbeauty.IcyIconBeautifier
import com.obvimex.box.feature.notificationpopup.data.model.NotificationDevicePanelConfig
import com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle
import com.obvimex.box.feature.notificationpopup.data.model.NotificationSystemControlItem
import com.obvimex.box.feature.notificationpopup.ui.OverlayImageLoader
import com.obvimex.box.feature.notificationpopup.widget.NotificationPopupWidgetHost

import kotlinx.coroutines.launch

/**
 * Keeps no state besides the host. Each create method returns a new view tree that has no parent
 * yet, so the caller must attach it.
 */
internal class NotificationPopupExtendedPanels(
    private val host: NotificationPopupExtendedPanelsHost
) {
    /**
     * The content is picked by priority. A configured device panel comes first, then at least one
     * launchable shortcut, then a widget whose provider info still resolves, and the placeholder
     * only when none of these apply. The chosen child fills the whole frame.
     */
    fun createCustomPanelControlPage(
        item: NotificationSystemControlItem,
        visualStyle: NotificationPopupVisualStyle
    ): View {
        val widgetId = item.widgetId
        // This runs before the branch is chosen, so the AppWidgetManager lookup happens even when
        // a device panel or shortcuts end up being shown.
        val widgetInfo = resolveCustomPanelWidgetInfo(widgetId)
        // Packages with no launch intent are dropped before the cap is applied. A list made up
        // only of such packages therefore falls through to the widget or placeholder branch.
        val customShortcuts = resolveCustomShortcutItems(item).take(MAX_CUSTOM_PANEL_SHORTCUTS)
        return FrameLayout(host.context).apply {
            // When the device branch wins, that page sets the same music card background on
            // itself, so it is drawn again on top of this one.
            background = host.createMusicCardBackground(visualStyle)
            when {
                item.devicePanel != null -> {
                    addView(
                        createDevicePanelControlPage(item.devicePanel, visualStyle),
                        FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    )
                }

                customShortcuts.isNotEmpty() -> {
                    addView(
                        createCustomShortcutGrid(customShortcuts, visualStyle),
                        FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    )
                }

                // Both checks are needed. An id whose widget was removed gives null info, and the
                // page then falls back to the placeholder.
                widgetId != null && widgetInfo != null -> {
                    addView(
                        createCustomPanelWidgetView(widgetId, widgetInfo),
                        FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    )
                }

                else -> {
                    // The placeholder text points the user to the popup settings to add a device
                    // panel, app shortcuts or a desktop widget.
                    addView(
                        host.createReservedPanelPlaceholder(
                            title = "空白面板",
                            description = "前往通知弹窗设置，给空白面板添加设备面板、应用快捷方式或桌面组件",
                            visualStyle = visualStyle
                        ),
                        FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    )
                }
            }
        }
    }

    /**
     * Places a bold title above a rounded card that takes all the remaining height (height 0,
     * weight 1). The card holds a fixed-size picture slot on the left and six single-line info
     * rows on the right. A null config is passed to DevicePanelInfoResolver unchanged.
     */
    fun createDevicePanelControlPage(
        config: NotificationDevicePanelConfig?,
        visualStyle: NotificationPopupVisualStyle
    ): View {
        val deviceInfo = DevicePanelInfoResolver.resolve(host.context, config)
        // These sizes serve as both the picture slot's layout size and the decode target passed to
        // the image loader, so the bitmap is requested at the size it is shown.
        val imageWidthPx = host.dp(90)
        val imageHeightPx = host.dp(146)
        return LinearLayout(host.context).apply {
            orientation = LinearLayout.VERTICAL
            background = host.createMusicCardBackground(visualStyle)
            setPadding(host.dp(14), host.dp(14), host.dp(14), host.dp(14))
            addView(
                TextView(context).apply {
                    text = "设备面板"
                    setTextColor(host.primaryTextColor(visualStyle))
                    textSize = 18f
                    typeface = Typeface.DEFAULT_BOLD
                }
            )
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    background = host.createContentCardBackground(visualStyle)
                    clipChildren = true
                    // clipToOutline with the provider below rounds the card's corners over its
                    // children too. The outline is read from the view's current width and height,
                    // so it follows resizes.
                    clipToOutline = true
                    outlineProvider = object : ViewOutlineProvider() {
                        override fun getOutline(view: View, outline: Outline) {
                            outline.setRoundRect(0, 0, view.width, view.height, host.dp(22).toFloat())
                        }
                    }
                    setPadding(host.dp(14), host.dp(14), host.dp(14), host.dp(14))
                    // The placeholder and the image share one frame. The image starts INVISIBLE,
                    // which keeps its space, and is shown only once a bitmap arrives. A failed
                    // load therefore leaves the placeholder text in view.
                    val placeholderView = TextView(context).apply {
                        text = "设备图片"
                        setTextColor(0xFF7A7A7A.toInt())
                        textSize = 12f
                        gravity = Gravity.CENTER
                        maxLines = 2
                    }
                    val imageView = ImageView(context).apply {
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        adjustViewBounds = true
                        visibility = View.INVISIBLE
                    }
                    val imageContainer = FrameLayout(context).apply {
                        clipChildren = true
                        clipToOutline = true
                        outlineProvider = object : ViewOutlineProvider() {
                            override fun getOutline(view: View, outline: Outline) {
                                outline.setRoundRect(0, 0, view.width, view.height, host.dp(18).toFloat())
                            }
                        }
                        addView(
                            placeholderView,
                            FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                Gravity.CENTER
                            )
                        )
                        addView(
                            imageView,
                            FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                Gravity.CENTER
                            )
                        )
                    }
                    val imageUri = deviceInfo.imageUri
                    // A null or blank URI skips loading, and the placeholder stays.
                    if (!imageUri.isNullOrBlank()) {
                        // Shared by the listener and the coroutine. It starts false because the
                        // view is not yet attached when this runs. Only a real detach sets it
                        // true, and a later reattach clears it again.
                        var detachedFromWindow = false
                        imageView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                            override fun onViewAttachedToWindow(v: View) {
                                detachedFromWindow = false
                            }

                            override fun onViewDetachedFromWindow(v: View) {
                                detachedFromWindow = true
                            }
                        })
                        // Launched while the view is being built. Nothing here cancels the job on
                        // detach, so the flag check is what keeps a late result off a discarded
                        // view.
                        host.serviceScope.launch {
                            val bitmap = OverlayImageLoader.loadBitmap(
                                context = host.context,
                                reference = imageUri,
                                targetWidthPx = imageWidthPx,
                                targetHeightPx = imageHeightPx
                            )
                            // Only swap in the image while the view has not been detached from its window
                            if (bitmap != null && !detachedFromWindow) {
                                imageView.setImageBitmap(bitmap)
                                imageView.visibility = View.VISIBLE
                                placeholderView.visibility = View.INVISIBLE
                            }
                        }
                    }
                    addView(
                        imageContainer,
                        LinearLayout.LayoutParams(imageWidthPx, imageHeightPx)
                    )
                    addView(
                        LinearLayout(context).apply {
                            orientation = LinearLayout.VERTICAL
                            gravity = Gravity.CENTER_VERTICAL
                            // The order of these calls sets the on-screen order of the info
                            // fields.
                            addView(createDevicePanelInfoRow("设备名", deviceInfo.deviceName, visualStyle))
                            addView(createDevicePanelInfoRow("型号", deviceInfo.model, visualStyle))
                            addView(createDevicePanelInfoRow("系统版本", deviceInfo.systemVersion, visualStyle))
                            addView(createDevicePanelInfoRow("安卓版本", deviceInfo.androidVersion, visualStyle))
                            addView(createDevicePanelInfoRow("处理器", deviceInfo.processor, visualStyle))
                            addView(createDevicePanelInfoRow("内存", deviceInfo.memory, visualStyle))
                        },
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                            // Zero width with weight 1 lets the info column take all the width
                            // left after the fixed picture slot.
                            marginStart = host.dp(14)
                        }
                    )
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    1f
                ).apply {
                    // This margin sets the gap between the title and the card.
                    topMargin = host.dp(10)
                }
            )
        }
    }

    /**
     * Joins the label and value with a full-width colon. The text is kept to one line with an end
     * ellipsis, so a long value cannot make the card taller.
     */
    private fun createDevicePanelInfoRow(
        label: String,
        value: String,
        visualStyle: NotificationPopupVisualStyle
    ): View {
        return TextView(host.context).apply {
            text = "$label：$value"
            setTextColor(host.primaryTextColor(visualStyle))
            textSize = 14f
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
    }

    /**
     * Worked sizes: 3 shortcuts give 1 row of 3 columns, centred vertically. 6 give chunks [4, 2]
     * in 4 columns, and the second row is padded with 2 spaces. 10 give chunks [4, 4, 2] in 3
     * rows.
     */
    private fun createCustomShortcutGrid(
        shortcuts: List<CustomShortcutItem>,
        visualStyle: NotificationPopupVisualStyle
    ): View {
        val capacityRows = when {
            shortcuts.size <= 4 -> 1
            shortcuts.size <= 8 -> 2
            else -> 3
        }
        val columnsPerRow = when {
            // coerceAtLeast(1) keeps the column count positive even for an empty list.
            shortcuts.size <= 4 -> shortcuts.size.coerceAtLeast(1)
            else -> 4
        }
        return LinearLayout(host.context).apply {
            orientation = LinearLayout.VERTICAL
            // A single row is centred vertically, while grids with more rows start at the top.
            gravity = if (shortcuts.size <= 4) Gravity.CENTER_VERTICAL else Gravity.TOP
            setPadding(host.dp(16), host.dp(16), host.dp(16), host.dp(16))
            // With four or fewer shortcuts the one row has exactly as many columns as items, so
            // those cells stretch to share the full width.
            val rows = if (shortcuts.size <= 4) {
                listOf(shortcuts)
            } else {
                shortcuts.chunked(4)
            }
            rows.forEachIndexed { index, rowShortcuts ->
                val rowView = createCustomShortcutRow(
                    rowItems = rowShortcuts,
                    columnCount = columnsPerRow,
                    visualStyle = visualStyle,
                    fillMissingSlots = shortcuts.size > 4
                )
                // Each row gets zero height and weight 1, so all rows, spacer rows included, split
                // the height equally. The 12dp gap goes only above rows after the first.
                addView(
                    rowView,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        1f
                    ).apply {
                        if (index > 0) {
                            topMargin = host.dp(12)
                        }
                    }
                )
            }
            // Adds one empty weighted row for each row missing below the capacity. For 1 to 12
            // items, chunked(4) yields exactly capacityRows rows, so the count is 0. Above 12,
            // coerceAtLeast(0) keeps it from going negative.
            repeat((capacityRows - rows.size).coerceAtLeast(0)) { index ->
                addView(
                    Space(context),
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        1f
                    ).apply {
                        if (rows.isNotEmpty() || index > 0) {
                            topMargin = host.dp(12)
                        }
                    }
                )
            }
        }
    }

    /**
     * Lays the cells in one horizontal line with equal weights. With fillMissingSlots set, a short
     * row is padded with Space views of the same weight so its columns line up with full rows. For
     * example, 2 items in 4 columns get 2 spaces, and each cell is a quarter of the width.
     */
    private fun createCustomShortcutRow(
        rowItems: List<CustomShortcutItem>,
        columnCount: Int,
        visualStyle: NotificationPopupVisualStyle,
        fillMissingSlots: Boolean
    ): View {
        return LinearLayout(host.context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            // The 10dp leading margin is applied only between cells, never before the first one.
            rowItems.forEachIndexed { index, item ->
                addView(
                    createCustomShortcutCell(item, visualStyle),
                    LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        1f
                    ).apply {
                        if (index > 0) {
                            marginStart = host.dp(10)
                        }
                    }
                )
            }
            if (fillMissingSlots) {
                repeat((columnCount - rowItems.size).coerceAtLeast(0)) { index ->
                    addView(
                        Space(context),
                        LinearLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            1f
                        ).apply {
                            // Follows the same rule as the cells: an empty row gets no margin
                            // before its first spacer.
                            if (rowItems.isNotEmpty() || index > 0) {
                                marginStart = host.dp(10)
                            }
                        }
                    )
                }
            }
        }
    }

    /**
     * Hosts the widget in a rounded outer frame. Inside is a padded inner container that holds the
     * scaled widget, and a bordered overlay is drawn above it.
     */
    private fun createCustomPanelWidgetView(
        appWidgetId: Int,
        info: AppWidgetProviderInfo
    ): View {
        return FrameLayout(host.context).apply {
            clipChildren = true
            clipToOutline = true
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, host.dp(22).toFloat())
                }
            }
            val density = resources.displayMetrics.density
            // The provider's minimum sizes are multiplied by the display density, with floors of
            // host.dp(120) and host.dp(90). For example, 110 at density 2 gives 220 px unless the
            // floor is larger.
            val rawWidth = (info.minWidth * density).toInt().coerceAtLeast(host.dp(120))
            val rawHeight = (info.minHeight * density).toInt().coerceAtLeast(host.dp(90))
            // The inset is used as the container padding and is also subtracted twice in the
            // layout listener, so the two uses must stay in step.
            val safeInset = host.dp(14)
            val innerContainer = FrameLayout(context).apply {
                clipChildren = true
                clipToOutline = true
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        outline.setRoundRect(0, 0, view.width, view.height, host.dp(22).toFloat())
                    }
                }
                    setPadding(safeInset, safeInset, safeInset, safeInset)
                    val hostView = NotificationPopupWidgetHost.createView(
                        context = context,
                        appWidgetId = appWidgetId,
                        info = info
                    )
                    hostView.setAppWidget(appWidgetId, info)
                    hostView.setPadding(0, 0, 0, 0)
                    // The pivot sits at the centre of the unscaled size. Scaling therefore grows
                    // the widget around its centre, and CENTER gravity keeps it centred.
                    hostView.pivotX = rawWidth / 2f
                    hostView.pivotY = rawHeight / 2f
                    // When the finger lifts, this performs a click and collapses the popup.
                    // Returning false leaves the event unconsumed, so the normal touch handling
                    // still runs.
                    hostView.setOnTouchListener { touchedView, motionEvent ->
                        if (motionEvent.actionMasked == MotionEvent.ACTION_UP) {
                            touchedView.performClick()
                            host.collapseToBar()
                        }
                        false
                    }
                    // The widget is laid out at its fixed raw size in px. Its visible size changes
                    // only through scaleX and scaleY.
                    addView(
                        hostView,
                        FrameLayout.LayoutParams(
                            rawWidth,
                            rawHeight,
                            Gravity.CENTER
                        )
                    )
                    // Scale the widget uniformly to fit the padded container and report the new size
                    addOnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
                        val availableWidth = (right - left).coerceAtLeast(0) - safeInset * 2
                        // Example: raw size 300x200 and a 628x328 container with inset 14 give
                        // 600x300 available. The scales are 2.0 and 1.5, so fitScale is 1.5 and
                        // the widget is drawn at 450x300.
                        val availableHeight = (bottom - top).coerceAtLeast(0) - safeInset * 2
                        // Clamping to the raw size means the scale never drops below 1. A
                        // container smaller than the widget does not shrink it, and the overflow
                        // is cut by the rounded clip.
                        val targetWidth = availableWidth.coerceAtLeast(rawWidth)
                        val targetHeight = availableHeight.coerceAtLeast(rawHeight)
                        // The coerceAtLeast(1f) applies only to the divisor, guarding against
                        // division by zero.
                        val widthScale = targetWidth / rawWidth.toFloat().coerceAtLeast(1f)
                        val heightScale = targetHeight / rawHeight.toFloat().coerceAtLeast(1f)
                        val fitScale = minOf(widthScale, heightScale)
                        hostView.scaleX = fitScale
                        hostView.scaleY = fitScale
                        // Translation is reset so the centred scale is the only transform applied.
                        hostView.translationX = 0f
                        hostView.translationY = 0f
                        // Runs on every layout change. The reported size is the target size, which
                        // can be larger than the drawn size on one axis: in the example above, 600
                        // is reported while 450 is drawn.
                        NotificationPopupWidgetHost.updateDefaultWidgetOptions(
                            context = context,
                            appWidgetId = appWidgetId,
                            widthPx = targetWidth,
                            heightPx = targetHeight
                        )
                    }
                }
            addView(
                innerContainer,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
            // Added after the inner container, so its stroke-only border with a transparent fill
            // is drawn above the widget.
            addView(
                View(context).apply {
                    background = host.createClassicCardBackground(
                        fillColor = Color.TRANSPARENT,
                        strokeColor = 0x22FFFFFF
                    )
                },
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
        }
    }

    /**
     * The cell shows only the icon. A click launches the package through host.launchRecentTask and
     * then collapses the popup. A null icon leaves the image empty, but the cell still responds to
     * clicks.
     */
    private fun createCustomShortcutCell(
        shortcut: CustomShortcutItem,
        visualStyle: NotificationPopupVisualStyle
    ): View {
        return LinearLayout(host.context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            background = host.createContentCardBackground(visualStyle)
            setPadding(host.dp(10), host.dp(10), host.dp(10), host.dp(10))
            isClickable = true
            isFocusable = true
            setOnClickListener {
                host.launchRecentTask(shortcut.packageName)
                host.collapseToBar()
            }
            addView(
                ImageView(context).apply {
                    setImageDrawable(shortcut.icon)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                },
                LinearLayout.LayoutParams(host.dp(40), host.dp(40))
            )
        }
    }

    private fun resolveCustomShortcutItems(item: NotificationSystemControlItem): List<CustomShortcutItem> {
        // Keeps the order of the configured packages and does not remove duplicates. The launch
        // intent is only tested for null and then discarded.
        return item.shortcutPackages.mapNotNull { packageName ->
            host.packageManager.getLaunchIntentForPackage(packageName) ?: return@mapNotNull null
            // The icon falls back from the beautified icon to the package manager's application
            // icon. If that throws, the error is logged and the icon is null, so the cell is still
            // built.
            CustomShortcutItem(
                packageName = packageName,
                label = host.resolveAppName(packageName),
                icon = IcyIconBeautifier.resolveBeautifiedIconDrawable(host.context, packageName)
                    ?: runCatching { host.packageManager.getApplicationIcon(packageName) }
                        .onFailure { error ->
                            Log.w(TAG, "Unable to load shortcut icon for $packageName", error)
                        }
                        .getOrNull()
            )
        }
    }

    /**
     * Returns null for a missing id or INVALID_APPWIDGET_ID without querying. Otherwise the
     * manager's lookup can still return null for an id that has no bound provider.
     */
    private fun resolveCustomPanelWidgetInfo(appWidgetId: Int?): AppWidgetProviderInfo? {
        if (appWidgetId == null || appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            return null
        }
        return AppWidgetManager.getInstance(host.context).getAppWidgetInfo(appWidgetId)
    }

    companion object {
        /**
         * Log tag used when loading a shortcut icon fails.
         */
        private const val TAG = "NotificationPopupExtendedPanels"
    }
}
