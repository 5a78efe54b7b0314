/*
 * Creates a new tab-selection state on each call, starting on the toolbox tab.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** 当前选中的标签，默认打开工具箱。 */
internal object SelectedTabStateFactory : () -> MutableState<MainTab> {
    override fun invoke(): MutableState<MainTab> = mutableStateOf(MainTab.TOOLBOX)
}
