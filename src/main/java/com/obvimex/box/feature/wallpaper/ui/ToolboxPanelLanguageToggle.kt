/*
 * Switches the panel language between Chinese and English and then closes the sort menu. It is a
 * plain function, not a composable, so it can run directly from a click handler.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.MutableState

import com.obvimex.box.core.common.IcyControlPanelLanguage

@Suppress("ktlint:standard:function-naming")
internal fun ToolboxPanelLanguageToggle(
    panelLanguage: IcyControlPanelLanguage,
    sortMenuExpanded: MutableState<Boolean>,
    onPanelLanguageChange: (IcyControlPanelLanguage) -> Unit,
) {
    // Any language other than CHINESE switches to CHINESE, so two calls in a row return to the
    // start.
    onPanelLanguageChange(
        if (panelLanguage == IcyControlPanelLanguage.CHINESE) {
            IcyControlPanelLanguage.ENGLISH
        } else {
            IcyControlPanelLanguage.CHINESE
        },
    )
    // Collapses the menu only after the callback has received the new language.
    sortMenuExpanded.value = false
}
