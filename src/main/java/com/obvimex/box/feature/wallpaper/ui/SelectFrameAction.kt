/*
 * Makes one frame the active imported frame: it turns on imported-frame use, selects the frame in
 * the repository, saves its name in preferences, then reloads the shared frame states and calls
 * syncPanel.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.feature.screenshot.PhoneFrameRepository
import com.obvimex.box.feature.screenshot.PhoneFrameTemplate

internal class SelectFrameAction(
    private val repository: PhoneFrameRepository,
    private val frame: PhoneFrameTemplate,
    private val prefs: SharedPreferencesManager,
    private val useImportedFrame: MutableState<Boolean>,
    private val frames: MutableState<List<PhoneFrameTemplate>>,
    private val selectedFrame: MutableState<PhoneFrameTemplate?>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        useImportedFrame.value = true
        repository.selectFrame(frame.id)
        prefs.setLastFrameName(frame.name)
        // Comes after selectFrame, so the reloaded states are read after the repository holds the
        // new selection.
        refreshFrames(repository, frames, selectedFrame, useImportedFrame)
        syncPanel(context)
    }
}
