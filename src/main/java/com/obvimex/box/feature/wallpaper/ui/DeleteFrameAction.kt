/*
 * Removes one frame from the repository when invoked, then reloads the shared frame list and
 * selection states and calls syncPanel; as a () -> Unit it can serve directly as a click handler.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obvimex.box.feature.screenshot.PhoneFrameRepository
import com.obvimex.box.feature.screenshot.PhoneFrameTemplate

internal class DeleteFrameAction(
    private val repository: PhoneFrameRepository,
    private val frame: PhoneFrameTemplate,
    private val frames: MutableState<List<PhoneFrameTemplate>>,
    private val selectedFrame: MutableState<PhoneFrameTemplate?>,
    private val useImportedFrame: MutableState<Boolean>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        repository.deleteFrame(frame.id)
        // Runs after the delete, so the reloaded list is read from the repository without this
        // frame.
        refreshFrames(repository, frames, selectedFrame, useImportedFrame)
        syncPanel(context)
    }
}
