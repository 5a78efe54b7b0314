/*
 * Each call builds a new, unshared Compose boolean state starting at false, so the drawer begins
 * collapsed.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** 控制账号抽屉的展开状态。 */
internal object AccountDrawerStateFactory : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
