/*
 * Records a tapped icon pack. Only its packageName is stored in the selection state. Its label
 * appears only in the status message, which says the pack can be applied globally or to single
 * apps.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.MutableState

import com.obvimex.box.feature.iconbeauty.IcyIconPack

internal class IconPackSelectedAction(
    private val selectedPackState: MutableState<String>,
    private val statusMessageState: MutableState<String>,
) : (IcyIconPack) -> Unit {
    override fun invoke(pack: IcyIconPack) {
        setSelectedIconPack(selectedPackState, pack.packageName)
        setIconBeautyStatusMessage(statusMessageState, "已选择 ${pack.label}，可应用为全局图标包，也可替换单个 App")
    }
}
