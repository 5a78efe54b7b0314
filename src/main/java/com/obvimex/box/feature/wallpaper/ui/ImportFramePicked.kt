/*
 * Applies the result of importing a frame from a picked Uri: on success it reloads the frame
 * states, remembers the name, switches to imported frames and reports it; on failure it reports
 * the error.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.feature.screenshot.PhoneFrameRepository
import com.obvimex.box.feature.screenshot.PhoneFrameTemplate

suspend fun importFramePicked(
    repository: PhoneFrameRepository,
    uri: Uri,
    prefs: SharedPreferencesManager,
    frames: MutableState<List<PhoneFrameTemplate>>,
    selectedFrame: MutableState<PhoneFrameTemplate?>,
    useImportedFrame: MutableState<Boolean>,
    message: MutableState<String>,
    isBusy: MutableState<Boolean>,
    context: Context,
) {

    repository.importFrame(uri).onSuccess { frame ->

        refreshFrames(repository, frames, selectedFrame, useImportedFrame)

        prefs.setLastFrameName(frame.name)

        useImportedFrame.value = true

        message.value = "已导入 ${frame.name}"

    }.onFailure {

        // Falls back to a fixed failure text when the exception has no localized message.
        message.value = it.localizedMessage ?: "导入手机框失败"

    }

    // Set after either branch, so the busy flag is released on success and on failure alike.
    isBusy.value = false

    syncPanel(context)

}
