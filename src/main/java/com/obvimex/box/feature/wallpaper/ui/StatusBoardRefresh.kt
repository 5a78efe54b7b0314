/*
 * Wraps refreshStatusBoard as a no-argument callback bound to one Context and one snapshot state,
 * so each invocation refreshes that same snapshot.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obvimex.box.feature.statusboard.IcyStatusBoardSnapshot

internal class StatusBoardRefresh(
    private val context: Context,
    private val snapshot: MutableState<IcyStatusBoardSnapshot?>,
) : () -> Unit {
    override fun invoke() {
        refreshStatusBoard(context, snapshot)
    }
}
