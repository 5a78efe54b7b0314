/*
 * Builds a settings section for assigning a video to each pairing of time of day and weather type.
 * It opens on one card per time of day; picking one shows that period's slots grouped by weather
 * family, each with import, preview and delete actions. Slot data is read from
 * WallpaperLocalDataSource into one MutableState list that refreshSlots reloads after a delete and
 * that importVideoAndRefresh receives after a file is picked; every grouping is derived from that
 * list. Back first closes an open preview, then leaves the detail view.
 */
package com.obvimex.box.feature.weather.ui

import android.net.Uri
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import com.obvimex.box.core.ui.component.AppFilledButton
import com.obvimex.box.core.ui.component.InfoCard
import com.obvimex.box.core.ui.component.SectionHeader
import com.obvimex.box.feature.weather.data.local.WallpaperLocalDataSource
import com.obvimex.box.feature.weather.data.model.TimeOfDay
import com.obvimex.box.feature.weather.data.model.TimeWeatherCondition
import com.obvimex.box.feature.weather.data.model.WeatherFamily
import com.obvimex.box.feature.weather.data.model.WeatherType
import com.obvimex.box.feature.weather.data.model.WeatherVideoSlot
import kotlinx.coroutines.launch

/**
 * The selection is hoisted only when onSelectedTimeOfDayChange is non-null; otherwise
 * selectedTimeOfDay is ignored and internal state is used.
 */
@Composable
fun WeatherVideoConfigSection(
    dataSource: WallpaperLocalDataSource,
    statusText: (String) -> Unit,
    selectedTimeOfDay: TimeOfDay? = null,
    onSelectedTimeOfDayChange: ((TimeOfDay?) -> Unit)? = null,
) {
    // The document-picker result callback is not a suspending context, so the import coroutine is
    // launched from this composition-bound scope.
    val scope = rememberCoroutineScope()
    // Loaded once on first composition and replaced afterwards only as a whole list; it stays a
    // MutableState object rather than a delegated var so helpers can write to it.
    val slots = remember { mutableStateOf(dataSource.getAllWeatherVideoSlots()) }
    // The OpenDocument callback receives only a Uri, so the slot that opened the picker is stored
    // here and read back when the result arrives.
    var pendingCondition by remember { mutableStateOf<TimeWeatherCondition?>(null) }
    var internalSelectedTimeOfDay by remember { mutableStateOf<TimeOfDay?>(null) }
    // Non-null while the preview dialog is open.
    var previewingSlot by remember { mutableStateOf<WeatherVideoSlot?>(null) }
    // The caller owns the selection only when it provides a change callback.
    val activeSelectedTimeOfDay =
        if (onSelectedTimeOfDayChange == null) internalSelectedTimeOfDay else selectedTimeOfDay
    // Every TimeOfDay gets a key, so a period with no slots maps to an empty list; the map is
    // rebuilt only when slots.value changes.
    val slotsByTimeOfDay =
        remember(slots.value) {
            TimeOfDay.entries.associateWith { timeOfDay ->
                slots.value.filter { it.condition.timeOfDay == timeOfDay }
            }
        }

    // Writes to whichever owner holds the selection, so the caller's state is never shadowed by
    // the internal copy.
    fun updateSelectedTimeOfDay(timeOfDay: TimeOfDay?) {
        if (onSelectedTimeOfDayChange == null) {
            internalSelectedTimeOfDay = timeOfDay
        } else {
            onSelectedTimeOfDayChange(timeOfDay)
        }
    }

    // Enabled only while there is something to close, so otherwise back passes to outer handlers;
    // a press closes the preview first and leaves the detail view only on a later press.
    BackHandler(previewingSlot != null || activeSelectedTimeOfDay != null) {
        if (previewingSlot != null) {
            previewingSlot = null
        } else if (activeSelectedTimeOfDay != null) {
            previewingSlot = null
            // With no pending condition, a picker result arriving after leaving the detail view is
            // dropped by the early return in the launcher.
            pendingCondition = null
            updateSelectedTimeOfDay(null)
        }
    }

    val importLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            val condition = pendingCondition ?: return@rememberLauncherForActivityResult
            // A null uri means the picker was closed without choosing a file.
            if (uri == null) return@rememberLauncherForActivityResult
            // The condition was captured before launching; pendingCondition is not cleared after
            // the import.
            scope.launch {
                importVideoAndRefresh(dataSource, condition, uri, statusText, slots)
            }
        }

    SectionHeader("天气壁纸资源")

    // Shown only when the previewed slot has a videoUri; a slot with a null uri opens nothing.
    previewingSlot?.videoUri?.let { previewUri ->
        WeatherVideoPreviewDialog(
            title = previewingSlot?.condition?.toDisplayName().orEmpty(),
            videoUri = previewUri,
            onDismiss = { previewingSlot = null },
        )
    }

    // Overview mode; the return below ends this call, so everything after it runs only with a
    // non-null selection and smart-casts it.
    if (activeSelectedTimeOfDay == null) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            TimeOfDay.entries.forEach { timeOfDay ->
                val timeSlots = slotsByTimeOfDay[timeOfDay].orEmpty()
                // The denominator comes from WeatherType.entriesFor, not from how many slots the
                // data source returned, so absent slots still count as unconfigured.
                TimeOfDayEntryCard(
                    timeOfDay = timeOfDay,
                    configuredCount = timeSlots.count { it.exists },
                    totalCount = WeatherType.entriesFor(timeOfDay).size,
                    onSelect = { updateSelectedTimeOfDay(timeOfDay) },
                )
            }
            InfoCard(
                title = "天气获取失败兜底",
                content = "如果无法获取实时天气，系统会按当前系统时间所在时段，使用该时段的晴天资源作为天气壁纸。建议为夜间、日出、白天、黄昏分别导入晴天视频。",
            )
        }
        return
    }

    // Sorting by ordinal keeps slots in WeatherType declaration order whatever order the data
    // source returns them in.
    val selectedSlots =
        slotsByTimeOfDay[activeSelectedTimeOfDay].orEmpty().sortedBy { it.condition.weatherType.ordinal }
    // Lists compare by content, so this recomputes only when the period or its slots actually
    // change. A family whose types have no slot here gets an empty list and still shows its
    // header.
    val sectionedSlots =
        remember(selectedSlots, activeSelectedTimeOfDay) {
            WeatherType.familySectionsFor(activeSelectedTimeOfDay).map { (family, types) ->
                family to selectedSlots.filter { it.condition.weatherType in types }
            }
        }
    // Counted from the weather types defined for the period, so it can exceed selectedSlots.size.
    val totalCount = WeatherType.entriesFor(activeSelectedTimeOfDay).size

    // Performs the same reset as the back handler so both exits leave identical state.
    WeatherSecondaryHeader(
        title = activeSelectedTimeOfDay.displayName,
        onBack = {
            previewingSlot = null
            pendingCondition = null
            updateSelectedTimeOfDay(null)
        },
    )

    Text(
        text = "${activeSelectedTimeOfDay.displayName} 已配置 ${selectedSlots.count { it.exists }} / $totalCount",
        style = MaterialTheme.typography.titleMedium,
    )

    // The fixed height gives the lazy list a bounded viewport that scrolls inside its own 560dp
    // area.
    LazyColumn(
        modifier = Modifier.fillMaxWidth().height(560.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Keys must be unique across the whole list; header keys carry a prefix, and slot keys
        // repeat only if two slots of one period share a weather type.
        sectionedSlots.forEach { (family, familySlots) ->
            item(key = "header_${family.name}") {
                WeatherFamilySectionCard(
                    family = family,
                    configuredCount = familySlots.count { it.exists },
                    totalCount = familySlots.size,
                )
            }
            // onImport sets pendingCondition before launching because the result callback reads
            // it; the MIME filter limits the picker to video files.
            items(familySlots, key = { it.condition.weatherType.name }) { slot ->
                WeatherVideoSlotCard(
                    slot = slot,
                    onImport = {
                        pendingCondition = slot.condition
                        importLauncher.launch(arrayOf("video/*"))
                    },
                    onPreview = { previewingSlot = slot },
                    onDelete = {
                        dataSource.deleteWeatherVideo(slot.condition)
                        refreshSlots(dataSource, slots)
                        statusText("已删除 ${slot.condition.toDisplayName()} 视频")
                    },
                )
            }
        }
    }
}

/**
 * The whole card is the click target and opens the detail view for that period.
 */
@Composable
private fun TimeOfDayEntryCard(
    timeOfDay: TimeOfDay,
    configuredCount: Int,
    totalCount: Int,
    onSelect: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onSelect)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(text = timeOfDay.displayName, style = MaterialTheme.typography.titleMedium)
            Text(
                text = "当前时段共有 $totalCount 个天气视频槽位，已配置 $configuredCount / $totalCount",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Header row for one weather family inside the lazy list.
 */
@Composable
internal fun WeatherFamilySectionCard(
    family: WeatherFamily,
    configuredCount: Int,
    totalCount: Int,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(text = family.displayName, style = MaterialTheme.typography.titleMedium)
            Text(
                text = "已配置 $configuredCount / $totalCount",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * One slot with three states: fallback video present, user-imported video present, or nothing.
 */
@Composable
internal fun WeatherVideoSlotCard(
    slot: WeatherVideoSlot,
    onImport: () -> Unit,
    onPreview: () -> Unit,
    onDelete: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                text = slot.condition.weatherType.displayName,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = "天气族：${slot.condition.weatherType.family.displayName}",
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                text =
                    when {
                        // Checked before plain exists; otherwise a fallback video would be
                        // reported as imported.
                        slot.exists && slot.isFallback -> "当前使用的是默认资源视频"
                        slot.exists -> "已导入视频"
                        else -> "未导入视频"
                    },
                style = MaterialTheme.typography.bodySmall,
            )
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Reads "replace" only for a user-imported video; a fallback slot still offers
                // import.
                AppFilledButton(
                    text = if (slot.exists && !slot.isFallback) "替换视频" else "导入视频",
                    onClick = onImport,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Enabled for any existing video, fallback included.
                AppFilledButton(
                    text = "预览视频",
                    onClick = onPreview,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = slot.exists,
                )
                // Fallback videos cannot be deleted here; only user-imported ones.
                AppFilledButton(
                    text = "删除视频",
                    onClick = onDelete,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = slot.exists && !slot.isFallback,
                )
            }
        }
    }
}

/**
 * Title on the left and a back button on the right of a full-width row.
 */
@Composable
private fun WeatherSecondaryHeader(
    title: String,
    onBack: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleLarge,
        )
        TextButton(onClick = onBack) {
            Text("返回")
        }
    }
}

/**
 * Plays the video in a looping VideoView inside a dialog and stops playback when the dialog leaves
 * composition.
 */
@Composable
private fun WeatherVideoPreviewDialog(
    title: String,
    videoUri: Uri,
    onDismiss: () -> Unit,
) {
    // Holds the platform view so the dispose block, which has no other path to it, can stop it.
    val videoViewRef = remember { mutableStateOf<VideoView?>(null) }

    // Keyed on videoUri, so cleanup also runs when the dialog is shown for a different video.
    DisposableEffect(videoUri) {
        onDispose {
            videoViewRef.value?.apply {
                stopPlayback()
                setVideoURI(null)
            }
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth().widthIn(max = 420.dp),
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleLarge,
                )
                // The 9:16 ratio fixes the view's height from its width.
                AndroidView(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .aspectRatio(9f / 16f),
                    factory = { context ->
                        VideoView(context).apply {
                            setVideoURI(videoUri)
                            // Playback starts only once the media is prepared, and looping
                            // restarts it at the end.
                            setOnPreparedListener { mediaPlayer ->
                                mediaPlayer.isLooping = true
                                start()
                            }
                            videoViewRef.value = this
                        }
                    },
                    update = { videoView ->
                        videoViewRef.value = videoView
                        if (videoView.tag != videoUri.toString()) {
                            // The tag records the last URI string loaded, so recompositions with
                            // the same URI do not restart playback.
                            videoView.tag = videoUri.toString()
                            videoView.setVideoURI(videoUri)
                            videoView.setOnPreparedListener { mediaPlayer ->
                                mediaPlayer.isLooping = true
                                videoView.start()
                            }
                        }
                    },
                )
                // Closes through the same callback as tapping outside the dialog.
                AppFilledButton(
                    text = "关闭",
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/**
 * Replacing the whole list changes slots.value, which makes the remembered grouping above
 * recompute.
 */
internal fun refreshSlots(
    dataSource: WallpaperLocalDataSource,
    slots: MutableState<List<WeatherVideoSlot>>,
) {
    slots.value = dataSource.getAllWeatherVideoSlots()
}

/**
 * Formats the condition as period and weather type, used for the preview title and the delete
 * message.
 */
internal fun TimeWeatherCondition.toDisplayName(): String =
    "${timeOfDay.displayName} / ${weatherType.displayName}"
