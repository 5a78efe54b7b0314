package com.obvimex.box.feature.nfc.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Creates nullable state for the selected popup image.
 */
private object EditingImageUriFactory : () -> MutableState<String?> {
    /**
     * Each call returns a fresh state that starts with no image.
     */
    override fun invoke(): MutableState<String?> {
        return mutableStateOf<String?>(null)
    }
}
