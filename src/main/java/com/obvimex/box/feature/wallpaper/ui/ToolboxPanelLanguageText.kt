/*
 * Renders the semibold label showing which language the control panel currently uses, in that
 * language.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.obvimex.box.core.common.IcyControlPanelLanguage

@Suppress("ktlint:standard:function-naming")
@Composable
internal fun ToolboxPanelLanguageText(panelLanguage: IcyControlPanelLanguage) {
    Text(
        text = if (panelLanguage == IcyControlPanelLanguage.CHINESE) "面板语言：中文" else "Panel language: English",
        fontWeight = FontWeight.SemiBold,
    )
}
