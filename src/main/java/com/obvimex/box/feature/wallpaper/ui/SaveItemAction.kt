/*
 * Bundles a Context, a preferences manager and the form states for IcySelfNotifyItem entries, so
 * saving can be triggered as a plain no-argument callback. Each invocation forwards the same
 * MutableState objects to saveItem, so any values it reads are the ones current at call time, not
 * at construction. Because these are shared references, any writes saveItem makes to
 * statusMessage, items, editingItemId or the other fields show up directly in the composable that
 * holds them.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.feature.selfnotify.IcySelfNotifyItem

internal class SaveItemAction(
    private val context: Context,
    private val prefs: SharedPreferencesManager,
    private val startDateText: MutableState<String>,
    private val endDateText: MutableState<String>,
    private val hourText: MutableState<String>,
    private val minuteText: MutableState<String>,
    private val title: MutableState<String>,
    private val statusMessage: MutableState<String>,
    private val content: MutableState<String>,
    private val selectedWeekdays: MutableState<Set<Int>>,
    private val editingItemId: MutableState<String>,
    private val enabled: MutableState<Boolean>,
    private val items: MutableState<List<IcySelfNotifyItem>>,
) : () -> Unit {
    /**
     * Named arguments let the constructor's parameter order differ from saveItem's without mixing
     * up fields.
     */
    override fun invoke() {
        saveItem(
            context = context,
            prefs = prefs,
            startDateText = startDateText,
            endDateText = endDateText,
            hourText = hourText,
            minuteText = minuteText,
            title = title,
            statusMessage = statusMessage,
            content = content,
            selectedWeekdays = selectedWeekdays,
            editingItemId = editingItemId,
            enabled = enabled,
            items = items,
        )
    }
}
