/*
 * Callback that forwards a code string, with context and the shared state holder, to
 * icyRemoteConfigSectionSend.
 */
package com.obvimex.box.feature.remote

import android.content.Context
import androidx.compose.runtime.MutableState

private class SendCodeOne(
    private val context: Context,
    private val state: MutableState<IcyRemoteState>
) : (String) -> Unit {
    override fun invoke(code: String) = icyRemoteConfigSectionSend(context, state, code)
}
