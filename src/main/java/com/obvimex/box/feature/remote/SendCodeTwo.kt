/*
 * Callback that passes each code string, together with context and the state holder, to
 * icyRemoteConfigSectionSend.
 */
package com.obvimex.box.feature.remote

import android.content.Context
import androidx.compose.runtime.MutableState

private class SendCodeTwo(
    private val context: Context,
    private val state: MutableState<IcyRemoteState>
) : (String) -> Unit {
    override fun invoke(code: String) = icyRemoteConfigSectionSend(context, state, code)
}
