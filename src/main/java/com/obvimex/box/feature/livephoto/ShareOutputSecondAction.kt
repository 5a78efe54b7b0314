/*
 * Shares the output Uri text held at click time, and writes any message that shareOutput reports
 * into the status state.
 */
package com.obvimex.box.feature.livephoto

import android.content.Context
import androidx.compose.runtime.MutableState

internal class ShareOutputSecondAction(
    private val context: Context,
    private val outputUriText: MutableState<String>,
    private val statusMessage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        shareOutput(context, outputUriText.value) { statusMessage.value = it }
    }
}
