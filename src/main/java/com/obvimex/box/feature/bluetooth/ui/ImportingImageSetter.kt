/*
 * Builds a callback that writes the given flag into the image-importing state.
 */
package com.obvimex.box.feature.bluetooth.ui

import androidx.compose.runtime.MutableState

internal inline fun ImportingImageSetter(
    isImportingImageState: MutableState<Boolean>): (Boolean) -> Unit = { value -> isImportingImageState.value = value }
