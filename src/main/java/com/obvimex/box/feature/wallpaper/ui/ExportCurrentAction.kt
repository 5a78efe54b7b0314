/*
 * Wraps the export step as a () -> Unit whose invoke passes all seventeen captured values,
 * unchanged, to exportCurrent. Thirteen of them are MutableState holders rather than plain values,
 * so exportCurrent reads what the UI holds at click time, and any writes it makes reach the UI.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.feature.screenshot.CanvasStyle
import com.obvimex.box.feature.screenshot.PhoneFramePreset
import com.obvimex.box.feature.screenshot.PhoneFrameRepository
import com.obvimex.box.feature.screenshot.PhoneFrameTemplate
import kotlinx.coroutines.CoroutineScope

internal class ExportCurrentAction(
    private val scope: CoroutineScope,
    private val selectedFrame: MutableState<PhoneFrameTemplate?>,
    private val sourceImageUri: MutableState<String?>,
    private val useImportedFrame: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val isBusy: MutableState<Boolean>,
    private val prefs: SharedPreferencesManager,
    private val context: Context,
    private val selectedCanvas: MutableState<CanvasStyle>,
    private val includeShadow: MutableState<Boolean>,
    private val includeCaption: MutableState<Boolean>,
    private val captionSubtitle: MutableState<String>,
    private val customCanvasColor: MutableState<String?>,
    private val selectedFramePreset: MutableState<PhoneFramePreset>,
    private val repository: PhoneFrameRepository,
    private val exportedImageUri: MutableState<String?>,
    private val frames: MutableState<List<PhoneFrameTemplate>>,
) : () -> Unit {
    override fun invoke() {
        // The arguments are positional and several share a type, such as the four
        // MutableState<Boolean> holders, so a reorder here or in exportCurrent would still compile
        // but feed the wrong state.
        exportCurrent(scope, selectedFrame, sourceImageUri, useImportedFrame, message, isBusy, prefs, context, selectedCanvas, includeShadow, includeCaption, captionSubtitle, customCanvasColor, selectedFramePreset, repository, exportedImageUri, frames)
    }
}
