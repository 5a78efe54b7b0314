/*
 * Remembers a nullable string state that starts as null and keeps its value across recompositions
 * of the calling composable.
 */
package com.obvimex.box.feature.notificationpopup.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

@Composable
internal fun ShowPanelContentDialogForIdState(): MutableState<String?> =
    remember { mutableStateOf<String?>(null) }
