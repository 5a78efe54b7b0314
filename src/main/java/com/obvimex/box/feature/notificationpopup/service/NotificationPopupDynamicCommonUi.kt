/*
 * Builds popup panel views from plain lambdas rather than a host interface. It offers three
 * builders: a centred placeholder card, a horizontal row that shares its width among cells, and a
 * compact title-over-value cell. Callers pass in the background, colour and dp functions, and
 * nothing is kept between calls. Cells built by createSystemPanelGridCell carry no layout params
 * of their own. createSystemPanelGridRow assigns those params when it adds each cell.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle

internal object NotificationPopupDynamicCommonUi {
    /**
     * Centres its content, with 22 dp padding and a 10 dp gap above the description. When onClick
     * is left null, the card gets no listener.
     */
    fun createReservedPanelPlaceholder(
        context: Context,
        title: String,
        description: String,
        visualStyle: NotificationPopupVisualStyle,
        onClick: (() -> Unit)? = null,
        createMusicCardBackground: (NotificationPopupVisualStyle) -> Drawable,
        primaryTextColor: (NotificationPopupVisualStyle) -> Int,
        secondaryTextColor: (NotificationPopupVisualStyle) -> Int,
        dp: (Int) -> Int
    ): View {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            background = createMusicCardBackground(visualStyle)
            setPadding(dp(22), dp(22), dp(22), dp(22))
            // The click and focus flags are set only alongside a handler, so a placeholder without
            // one stays non-interactive.
            if (onClick != null) {
                isClickable = true
                isFocusable = true
                setOnClickListener { onClick() }
            }
            addView(
                TextView(context).apply {
                    text = title
                    setTextColor(primaryTextColor(visualStyle))
                    textSize = 18f
                    typeface = Typeface.DEFAULT_BOLD
                    gravity = Gravity.CENTER
                }
            )
            addView(
                TextView(context).apply {
                    text = description
                    setTextColor(secondaryTextColor(visualStyle))
                    textSize = 13f
                    gravity = Gravity.CENTER
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = dp(10)
                }
            )
        }
    }

    /**
     * Each cell gets width 0 and weight 1, so the cells split the space left after margins
     * equally. For example, a 300 px row at dp(10) = 10 px with three cells loses 20 px to gaps,
     * leaving about 93 px per cell. Because height is MATCH_PARENT, every cell stretches to the
     * row's height. An empty list gives an empty row. A cell that already has a parent makes
     * addView throw.
     */
    fun createSystemPanelGridRow(
        context: Context,
        cells: List<View>,
        dp: (Int) -> Int
    ): View {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            cells.forEachIndexed { index, cell ->
                addView(
                    cell,
                    LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        1f
                    ).apply {
                        // The first cell gets no start margin, so gaps appear only between cells
                        // and never at the row's edge.
                        if (index > 0) {
                            marginStart = dp(10)
                        }
                    }
                )
            }
        }
    }

    /**
     * Returns a vertical card with a small title over a larger value. It sets no layout params on
     * itself, so its parent decides its size.
     */
    fun createSystemPanelGridCell(
        context: Context,
        visualStyle: NotificationPopupVisualStyle,
        title: String,
        value: String,
        onClick: (() -> Unit)? = null,
        createContentCardBackground: (NotificationPopupVisualStyle) -> Drawable,
        tertiaryTextColor: (NotificationPopupVisualStyle) -> Int,
        primaryTextColor: (NotificationPopupVisualStyle) -> Int,
        dp: (Int) -> Int
    ): View {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            background = createContentCardBackground(visualStyle)
            setPadding(dp(12), dp(12), dp(12), dp(12))
            // As in the placeholder, only a supplied handler makes the cell clickable and
            // focusable.
            if (onClick != null) {
                isClickable = true
                isFocusable = true
                setOnClickListener { onClick() }
            }
            addView(
                TextView(context).apply {
                    text = title
                    setTextColor(tertiaryTextColor(visualStyle))
                    textSize = SYSTEM_CONTROL_CELL_TITLE_SIZE_SP
                    typeface = Typeface.DEFAULT_BOLD
                    isSingleLine = true
                    ellipsize = null
                    setHorizontallyScrolling(false)
                    textAlignment = TextView.TEXT_ALIGNMENT_CENTER
                    gravity = Gravity.CENTER
                    // With a single line, no ellipsis and horizontal scrolling off, autosize
                    // shrinks a long title from 11 sp down to 8 sp in 1 sp steps instead of
                    // cutting it. The sizes autosize picks override the textSize set above.
                    setAutoSizeTextTypeUniformWithConfiguration(8, 11, 1, TypedValue.COMPLEX_UNIT_SP)
                }
            )
            addView(
                TextView(context).apply {
                    text = value
                    setTextColor(primaryTextColor(visualStyle))
                    textSize = SYSTEM_CONTROL_CELL_VALUE_SIZE_SP
                    typeface = Typeface.DEFAULT_BOLD
                    isSingleLine = true
                    maxLines = 1
                    ellipsize = null
                    setHorizontallyScrolling(false)
                    textAlignment = TextView.TEXT_ALIGNMENT_CENTER
                    gravity = Gravity.CENTER
                    // The value autosizes between 17 sp and 12 sp. Since the title tops out at 11
                    // sp, the value always renders larger than the title.
                    setAutoSizeTextTypeUniformWithConfiguration(12, 17, 1, TypedValue.COMPLEX_UNIT_SP)
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    // A 6 dp gap separates value from title, tighter than the placeholder's 10 dp.
                    topMargin = dp(6)
                }
            )
        }
    }
}
