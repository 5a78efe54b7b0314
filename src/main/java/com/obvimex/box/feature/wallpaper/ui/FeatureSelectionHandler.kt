/*
 * Turns a toolbox item tap into a write of the selected feature state, so tapping the same feature
 * again just rewrites the same value.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.MutableState

/** 封装工具箱列表的点击处理逻辑。 */
internal class FeatureSelectionHandler(
    private val selectedFeatureState: MutableState<ToolboxFeature?>,
) : (ToolboxFeature) -> Unit {
    override fun invoke(feature: ToolboxFeature) {
        selectedFeatureState.value = feature
    }
}
