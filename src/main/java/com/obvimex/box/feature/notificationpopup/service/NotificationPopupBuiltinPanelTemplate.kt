/*
 * Builds a vertical card with a bold title above a smaller description. The context, dp
 * conversion, card background and text colours all come from the host, so the template holds no
 * styling of its own. The same code therefore renders under whatever NotificationPopupVisualStyle
 * the host resolves.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.graphics.Typeface
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle

internal class NotificationPopupBuiltinPanelTemplate(
    private val host: NotificationPopupBuiltinPanelTemplateHost
) {
    /**
     * Returns a new view on every call, not yet attached to any parent, so the caller must add it
     * somewhere before it shows.
     */
    fun createPanel(
        title: String,
        description: String,
        visualStyle: NotificationPopupVisualStyle
    ): View {
        return LinearLayout(host.context).apply {
            orientation = LinearLayout.VERTICAL
            background = host.createMusicCardBackground(visualStyle)
            setPadding(host.dp(16), host.dp(16), host.dp(16), host.dp(16))
            addView(
                TextView(context).apply {
                    text = title
                    setTextColor(host.primaryTextColor(visualStyle))
                    textSize = 18f
                    typeface = Typeface.DEFAULT_BOLD
                }
            )
            addView(
                TextView(context).apply {
                    text = description
                    setTextColor(host.secondaryTextColor(visualStyle))
                    textSize = 13f
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    // Only the description gets explicit params, which put an 8 dp gap below the
                    // title; the title falls back to the layout's default params.
                    topMargin = host.dp(8)
                }
            )
        }
    }
}
