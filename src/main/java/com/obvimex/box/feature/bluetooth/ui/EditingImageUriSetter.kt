/*
 * Builds a callback that writes an imported URI string into the given image-URI state.
 */
package com.obvimex.box.feature.bluetooth.ui

import androidx.compose.runtime.MutableState

internal inline fun EditingImageUriSetter(
    editingImageUriState: MutableState<String?>): (String) -> Unit = { importedUri -> editingImageUriState.value = importedUri }
