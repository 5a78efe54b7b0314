/*
 * Hands every editor field state to resetEditor, then overwrites the status message with a fixed
 * notice. The action holds the same MutableState references the screen uses, so whatever
 * resetEditor writes is seen by the composable that owns them. The status message is the one field
 * not passed to resetEditor, because this action sets it itself.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.MutableState

internal class ResetEditorAction(
    private val editingItemId: MutableState<String>,
    private val title: MutableState<String>,
    private val content: MutableState<String>,
    private val enabled: MutableState<Boolean>,
    private val startDateText: MutableState<String>,
    private val endDateText: MutableState<String>,
    private val hourText: MutableState<String>,
    private val minuteText: MutableState<String>,
    private val selectedWeekdays: MutableState<Set<Int>>,
    private val statusMessage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        resetEditor(
            editingItemId = editingItemId,
            title = title,
            content = content,
            enabled = enabled,
            startDateText = startDateText,
            endDateText = endDateText,
            hourText = hourText,
            minuteText = minuteText,
            selectedWeekdays = selectedWeekdays,
        )
        // Written after resetEditor returns, so the notice is always the last status update from
        // this action.
        statusMessage.value = "已切换到新建项目"
    }
}
