/*
 * Compose section for self-notify reminders: a summary card, an editor whose fields are separate
 * remembered states, action buttons, and one card for each stored reminder.
 * IcySelfNotifyRepository holds the reminders. Each change (save, switch, delete, restore) writes
 * through it and then reloads items, and that reload is what makes the summary recompute. Edit
 * copies a reminder into the editor and sets editingItemId, so the next save overwrites that
 * reminder. The save and new buttons receive the editor's state holders; saveItem and resetEditor
 * work on those same holders.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import android.text.format.DateFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.ui.component.AppFilledButton
import com.obvimex.box.core.ui.component.InfoCard
import com.obvimex.box.core.ui.component.SettingSwitch
import com.obvimex.box.feature.selfnotify.IcySelfNotifier
import com.obvimex.box.feature.selfnotify.IcySelfNotifyItem
import com.obvimex.box.feature.selfnotify.IcySelfNotifyRepository
import java.time.LocalDate
import java.util.UUID

/**
 * 冰云对己通知：编辑提醒（标题、内容、起止日期、星期、时分），保存/新建/删除/启用，恢复内置，立即通知。
 */
@Composable
internal fun SelfNotifyConfigSection() {
    val context = LocalContext.current
    // Remembered so the section keeps one manager; it is passed only to the save action.
    val prefs = remember { SharedPreferencesManager.getInstance(context) }
    // Starts empty and is filled by the effect below, so the first frame shows no reminder cards.
    val items = remember { mutableStateOf<List<IcySelfNotifyItem>>(emptyList()) }
    val statusMessage = remember { mutableStateOf("") }
    // A blank id means a new reminder; saveItem then assigns a random UUID.
    val editingItemId = remember(calculation = EditingItemIdInitializer)
    val title = remember { mutableStateOf("") }
    val content = remember { mutableStateOf("") }
    val enabled = remember(calculation = EnabledInitializer)
    // ISO text, the format saveItem parses. plusYears turns Feb 29 into Feb 28 of the next year.
    val startDateText = remember { mutableStateOf(LocalDate.now().toString()) }
    val endDateText = remember { mutableStateOf(LocalDate.now().plusYears(1).toString()) }
    // Kept as text; saveItem converts with toIntOrNull and uses 0 for anything non-numeric.
    val hourText = remember { mutableStateOf("09") }
    val minuteText = remember { mutableStateOf("00") }
    // A set gives cheap membership checks for the chips; saveItem sorts it back into a list.
    val selectedWeekdays = remember { mutableStateOf(IcySelfNotifyItem.DefaultWeekdays.toSet()) }
    // Keyed on Unit, so this runs once on entering composition; later reloads happen in the
    // handlers.
    LaunchedEffect(Unit) { items.value = IcySelfNotifyRepository.items(context) }

    // Keyed on the list, so nextTrigger reruns only when a reload yields an unequal list.
    // activeCount below is read on every recomposition.
    val next = remember(items.value) { IcySelfNotifyRepository.nextTrigger(context) }
    InfoCard(
        title = "${IcySelfNotifyRepository.activeCount(context)} 个提醒生效中",
        content = next?.let { "下一次：${it.item.title} ${DateFormat.format("MM-dd HH:mm", it.triggerAtMillis)}" } ?: "暂无待触发的提醒",
    )

    // Title is single-line; content may wrap to several lines.
    OutlinedTextField(title.value, SelfNotifyTitleChange(title), label = { Text("标题") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(content.value, SelfNotifyContentChange(content), label = { Text("内容") }, modifier = Modifier.fillMaxWidth())
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(startDateText.value, SelfNotifyStartDateChange(startDateText), label = { Text("开始日期") }, singleLine = true, modifier = Modifier.weight(1f))
        OutlinedTextField(endDateText.value, SelfNotifyEndDateChange(endDateText), label = { Text("结束日期") }, singleLine = true, modifier = Modifier.weight(1f))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(hourText.value, HourTextFilter(hourText), label = { Text("时") }, singleLine = true, modifier = Modifier.weight(1f))
        OutlinedTextField(minuteText.value, MinuteTextFilter(minuteText), label = { Text("分") }, singleLine = true, modifier = Modifier.weight(1f))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // One toggle serves all seven chips.
        val toggle = WeekdayToggle(selectedWeekdays)
        (1..7).forEach { day ->
            FilterChip(
                selected = day in selectedWeekdays.value,
                onClick = { toggle(day) },
                label = { Text(IcySelfNotifyItem.formatWeekdays(listOf(day)).removePrefix("周")) },
            )
        }
    }
    SettingSwitch("启用", enabled.value, SelfNotifyEnabledChange(enabled))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Receives every editor holder, plus statusMessage and items, so it can report errors,
        // update the editing id and reload the list.
        AppFilledButton("保存", SaveItemAction(context, prefs, startDateText, endDateText, hourText, minuteText, title, statusMessage, content, selectedWeekdays, editingItemId, enabled, items))
        // Also receives statusMessage, which resetEditor itself never touches.
        AppFilledButton("新建", ResetEditorAction(editingItemId, title, content, enabled, startDateText, endDateText, hourText, minuteText, selectedWeekdays, statusMessage))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        AppFilledButton("立即通知", {
            // Sends the editor's current text, saved or not, rather than a stored reminder.
            val sent = IcySelfNotifier.notifyNow(context, title.value, content.value)
            statusMessage.value = if (sent) "已发送通知" else "通知发送失败"
        })
        AppFilledButton("恢复内置", {
            IcySelfNotifyRepository.restoreBuiltIns(context)
            // Reloading refreshes both the cards and the summary.
            items.value = IcySelfNotifyRepository.items(context)
            statusMessage.value = "已恢复内置提醒"
        })
    }
    // The initial empty message shows nothing.
    if (statusMessage.value.isNotBlank()) {
        Text(statusMessage.value, color = AppSecondaryTextColor, style = MaterialTheme.typography.bodySmall)
    }

    items.value.forEach { item ->
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Writes a copy with the new flag straight to the repository and reloads. The
                // editor is untouched even if it holds this reminder.
                SettingSwitch(item.title, item.enabled) { checked ->
                    IcySelfNotifyRepository.upsert(context, item.copy(enabled = checked))
                    items.value = IcySelfNotifyRepository.items(context)
                }
                Text(item.content, style = MaterialTheme.typography.bodySmall)
                Text(item.getScheduleText(), color = AppSecondaryTextColor, style = MaterialTheme.typography.bodySmall)
                Row {
                    // Epoch days become ISO text again, and hour and minute are zero-padded (7 →
                    // "07"), matching what saveItem parses.
                    TextButton(onClick = {
                        editingItemId.value = item.id
                        title.value = item.title
                        content.value = item.content
                        enabled.value = item.enabled
                        startDateText.value = LocalDate.ofEpochDay(item.startEpochDay).toString()
                        endDateText.value = LocalDate.ofEpochDay(item.endEpochDay).toString()
                        hourText.value = "%02d".format(item.hour)
                        minuteText.value = "%02d".format(item.minute)
                        selectedWeekdays.value = item.weekdays.toSet()
                        statusMessage.value = "正在编辑 ${item.title}"
                    }) { Text("编辑") }
                    // editingItemId is left as it is; if it held this reminder, a later save
                    // stores it again under the same id.
                    TextButton(onClick = {
                        IcySelfNotifyRepository.delete(context, item.id)
                        items.value = IcySelfNotifyRepository.items(context)
                        statusMessage.value = "已删除 ${item.title}"
                    }) { Text("删除") }
                    // Sends the stored reminder itself, not the editor's text.
                    TextButton(onClick = {
                        statusMessage.value = if (IcySelfNotifier.notifyItem(context, item)) "已发送通知" else "通知发送失败"
                    }) { Text("通知") }
                }
            }
        }
    }
}

/**
 * Saves the editor as a reminder (a new id when nothing is being edited) and reschedules it.
 * Dates are yyyy-MM-dd; a date that does not parse keeps the editor as it is.
 */
internal fun saveItem(
    context: Context,
    prefs: SharedPreferencesManager,
    startDateText: MutableState<String>,
    endDateText: MutableState<String>,
    hourText: MutableState<String>,
    minuteText: MutableState<String>,
    title: MutableState<String>,
    statusMessage: MutableState<String>,
    content: MutableState<String>,
    selectedWeekdays: MutableState<Set<Int>>,
    editingItemId: MutableState<String>,
    enabled: MutableState<Boolean>,
    items: MutableState<List<IcySelfNotifyItem>>,
) {
    // Surrounding spaces are trimmed. runCatching turns a parse exception into null, and a
    // single-digit month or day fails ISO parsing.
    val start = runCatching { LocalDate.parse(startDateText.value.trim()) }.getOrNull()
    val end = runCatching { LocalDate.parse(endDateText.value.trim()) }.getOrNull()
    // If either date fails, nothing is saved and every editor field keeps its value.
    if (start == null || end == null) {
        statusMessage.value = "日期格式应为 2025-01-31"
        return
    }
    // From here on, item is the normalized copy, so the repository, prefs, editingItemId and the
    // status text all see the same values.
    val item = IcySelfNotifyItem(
        id = editingItemId.value.ifBlank { UUID.randomUUID().toString() },
        title = title.value,
        content = content.value,
        enabled = enabled.value,
        startEpochDay = start.toEpochDay(),
        endEpochDay = end.toEpochDay(),
        weekdays = selectedWeekdays.value.sorted(),
        hour = hourText.value.toIntOrNull() ?: 0,
        minute = minuteText.value.toIntOrNull() ?: 0,
    ).normalized()
    // Inserts, or replaces the reminder with the same id.
    IcySelfNotifyRepository.upsert(context, item)
    // The saved texts are what "notify now" falls back to.
    prefs.setSelfNotifyTitle(item.title)
    prefs.setSelfNotifyContent(item.content)
    // After a new reminder's first save, the editor now points at it, so saving again updates it
    // instead of adding a duplicate.
    editingItemId.value = item.id
    items.value = IcySelfNotifyRepository.items(context)
    // Shows the normalized schedule, which may differ from what was typed.
    statusMessage.value = "已保存：${item.getScheduleText()}"
}

/**
 * Restores the editor to the section's initial defaults; items and statusMessage are untouched.
 */
internal fun resetEditor(
    editingItemId: MutableState<String>,
    title: MutableState<String>,
    content: MutableState<String>,
    enabled: MutableState<Boolean>,
    startDateText: MutableState<String>,
    endDateText: MutableState<String>,
    hourText: MutableState<String>,
    minuteText: MutableState<String>,
    selectedWeekdays: MutableState<Set<Int>>,
) {
    // Blank, so the next save creates a new reminder.
    editingItemId.value = ""
    title.value = ""
    content.value = ""
    enabled.value = true
    // Recomputed from the current day, so these defaults can differ from the ones set when the
    // section first appeared.
    startDateText.value = LocalDate.now().toString()
    endDateText.value = LocalDate.now().plusYears(1).toString()
    hourText.value = "09"
    minuteText.value = "00"
    selectedWeekdays.value = IcySelfNotifyItem.DefaultWeekdays.toSet()
}
