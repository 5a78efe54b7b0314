/*
 * Sets whether one frame is shown in the panel from a (Boolean) -> Unit callback, then reloads the
 * shared frame states and calls syncPanel after the repository write.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obvimex.box.feature.screenshot.PhoneFrameRepository
import com.obvimex.box.feature.screenshot.PhoneFrameTemplate

internal class SetFrameVisibilityAction(
    private val repository: PhoneFrameRepository,
    private val frame: PhoneFrameTemplate,
    private val frames: MutableState<List<PhoneFrameTemplate>>,
    private val selectedFrame: MutableState<PhoneFrameTemplate?>,
    private val useImportedFrame: MutableState<Boolean>,
    private val context: Context,
) : (Boolean) -> Unit {
    override fun invoke(show: Boolean) {
        // show is the new toggle value, passed straight through for this frame's id.
        repository.setShowInPanel(frame.id, show)
        refreshFrames(repository, frames, selectedFrame, useImportedFrame)
        syncPanel(context)
    }
}
