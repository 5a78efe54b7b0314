/*
 * Builds the Compose screen section for turning the opening seconds of a picked video into a
 * motion-photo image, with an optional custom cover picture. The composable keeps the picked
 * source and cover as URI strings in saveable state, reads the last preset and length from
 * SharedPreferencesManager, and writes them back whenever a chip is tapped. Tapping generate hands
 * a snapshot of that state to startConvert, which runs LivePhotoConverter in the composition's
 * coroutine scope and reports status, progress, busy flag and result back through callbacks. The
 * resulting URI then drives shareOutput, which sends it through the system share sheet.
 */
package com.obvimex.box.feature.livephoto

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MovieCreation
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.ui.component.AppFilledButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Background shared by every card in this section, including the ones built by SettingCard.
 */
private val PanelColor = Color(0xFFEDEDED)
private val SecondaryTextColor = Color(0xFF666666)

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LivePhotoConfigSection() {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Remembered so that one converter instance serves every recomposition of this section instead
    // of being rebuilt each frame.
    val converter = remember { LivePhotoConverter(context) }
    val preferences = remember { SharedPreferencesManager.getInstance(context) }
    // Restores the preset by matching the stored name against the enum entries; a missing or
    // unknown name, such as one for an entry that no longer exists, falls back to FHD_120.
    val savedPreset = remember {
        LivePhotoPreset.entries.firstOrNull { it.name == preferences.getLivePhotoPresetName() }
            ?: LivePhotoPreset.FHD_120
    }
    // A stored length is kept only if it appears in livePhotoAllowedLengthSeconds, so a stored
    // value outside that set gives 3 seconds instead of an unselectable chip.
    val savedLength = remember {
        preferences.getLivePhotoLengthSeconds()
            .takeIf { it in livePhotoAllowedLengthSeconds } ?: 3
    }
    // URIs are held as strings so rememberSaveable can keep them across configuration changes; a
    // blank string means nothing has been picked.
    var sourceUriText by rememberSaveable { mutableStateOf("") }
    var coverImageUriText by rememberSaveable { mutableStateOf("") }
    // Held with plain remember, so after the activity is recreated the summary is gone and the
    // header falls back to the generic picked or not-picked text.
    var inputInfo by remember { mutableStateOf<LivePhotoInputInfo?>(null) }
    var selectedPreset by rememberSaveable {
        mutableStateOf(savedPreset)
    }
    var selectedLengthSeconds by rememberSaveable {
        mutableStateOf(savedLength)
    }
    // Single status line shared by pickers, chips, conversion and sharing; each action overwrites
    // whatever the previous one showed.
    var statusMessage by remember {
        mutableStateOf("请选择最高 8K60 的源视频，只转换开头所选时长，按 Android Motion Photo 规范写入。")
    }
    // Fraction from 0 to 1 set by startConvert's progress callback and read by both the linear bar
    // and the percentage label.
    var progress by remember { mutableFloatStateOf(0f) }
    var isConverting by remember { mutableStateOf(false) }
    var outputUriText by rememberSaveable { mutableStateOf("") }
    var outputName by rememberSaveable { mutableStateOf("") }

    // Picking a new video clears any earlier output so the share controls cannot send a result
    // made from a different source.
    val videoLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        sourceUriText = uri.toString()
        outputUriText = ""
        outputName = ""
        statusMessage = "正在读取视频信息..."
        // The previous video's summary is cleared, and a load only reports while its video is
        // still the picked source.
        inputInfo = null
        // Captured at pick time so the callbacks below can compare it with the current source; if
        // the user picks video B before video A finishes loading, A's late info and status are
        // dropped.
        val pickedUriText = uri.toString()
        coroutineScope.launch {
            loadVideoInfo(
                converter,
                uri,
                { if (sourceUriText == pickedUriText) inputInfo = it },
                { if (sourceUriText == pickedUriText) statusMessage = it },
            )
        }
    }

    // A new cover also invalidates the previous output, but unlike the video picker it needs no
    // background read.
    val coverLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        coverImageUriText = uri.toString()
        outputUriText = ""
        outputName = ""
        statusMessage = "已选择封面图片"
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = PanelColor),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .background(Color.Black, RoundedCornerShape(14.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Default.MovieCreation, contentDescription = null, tint = Color.White)
                }
                Spacer(modifier = Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "源视频",
                        color = Color.Black,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    // Prefers the loaded summary, and while loading is pending or after it fails
                    // it only says whether a video has been picked.
                    Text(
                        text = inputInfo?.summary ?: if (sourceUriText.isBlank()) "未选择" else "已选择视频",
                        color = SecondaryTextColor,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                AppFilledButton(
                    text = "选择",
                    onClick = {
                        videoLauncher.launch(
                            PickVisualMediaRequest(
                                ActivityResultContracts.PickVisualMedia.VideoOnly,
                            ),
                        )
                    },
                )
            }
        }
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = PanelColor),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .background(Color.Black, RoundedCornerShape(14.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Default.PhotoLibrary, contentDescription = null, tint = Color.White)
                }
                Spacer(modifier = Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "封面图片",
                        color = Color.Black,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = if (coverImageUriText.isBlank()) "自动使用视频中间帧" else "已选择自定义封面",
                        color = SecondaryTextColor,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The clear button appears only while a custom cover is set; clearing it
                    // leaves any existing output in place.
                    if (coverImageUriText.isNotBlank()) {
                        AppFilledButton(
                            text = "清除",
                            onClick = {
                                coverImageUriText = ""
                                statusMessage = "已清除封面图片，将自动使用视频中间帧"
                            },
                        )
                    }
                    AppFilledButton(
                        text = "导入",
                        onClick = {
                            coverLauncher.launch(
                                PickVisualMediaRequest(
                                    ActivityResultContracts.PickVisualMedia.ImageOnly,
                                ),
                            )
                        },
                    )
                }
            }
        }
    }

    SettingCard(title = "输出规格") {
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each tap both updates the selection and persists the preset name right away, which
            // is what the startup lookup above reads back.
            LivePhotoPreset.entries.forEach { preset ->
                OptionChip(
                    text = preset.label,
                    selected = selectedPreset == preset,
                    onClick = {
                        selectedPreset = preset
                        preferences.setLivePhotoPresetName(preset.name)
                        statusMessage = "已选择 ${preset.label}，生成时如设备不支持会自动降级"
                    },
                )
            }
        }
        // The support text follows the selected preset, so it is recomputed on each selection
        // change.
        Text(
            text = LivePhotoCapabilityChecker.encoderSupportSummary(selectedPreset) + "；封面和动态片段使用同一规格",
            color = SecondaryTextColor,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    SettingCard(title = "实况长度") {
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Chips come from the same allowed list used to validate the stored length, so the
            // restored value always matches one chip.
            livePhotoAllowedLengthSeconds.forEach { seconds ->
                OptionChip(
                    text = "${seconds}s",
                    selected = selectedLengthSeconds == seconds,
                    onClick = {
                        selectedLengthSeconds = seconds
                        preferences.setLivePhotoLengthSeconds(seconds)
                    },
                )
            }
        }
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = PanelColor),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = statusMessage,
                color = Color.Black,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The bar exists only during a conversion; progress keeps its last value afterwards
            // and is reset to zero by the next startConvert.
            if (isConverting) {
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.fillMaxWidth(),
                    color = Color.Black,
                    trackColor = Color(0xFFD4D4D4),
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Passes a snapshot of the current selections; changing chips while a conversion
                // runs does not affect the request already started.
                AppFilledButton(
                    text = if (isConverting) "生成中" else "生成实况照片",
                    onClick = {
                        startConvert(
                            coroutineScope = coroutineScope,
                            sourceUriText = sourceUriText,
                            coverImageUriText = coverImageUriText,
                            selectedPreset = selectedPreset,
                            selectedLengthSeconds = selectedLengthSeconds,
                            converter = converter,
                            onStatus = { statusMessage = it },
                            onProgress = { progress = it },
                            onConverting = { isConverting = it },
                            onOutput = { uri, name ->
                                outputUriText = uri.toString()
                                outputName = name
                            },
                        )
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !isConverting,
                )
                // Enabled only when a finished output exists and nothing is converting, because
                // startConvert blanks the output when it begins.
                AppFilledButton(
                    text = "分享实况",
                    onClick = {
                        shareOutput(context, outputUriText) { statusMessage = it }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !isConverting && outputUriText.isNotBlank(),
                )
            }
            // The result row appears only after a successful conversion has set a display name.
            if (outputName.isNotBlank()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Default.PhotoLibrary,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = Color.Black,
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = outputName,
                        color = SecondaryTextColor,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    // A second share entry point with the same guard as the share button, also
                    // disabled while converting.
                    Icon(
                        imageVector = Icons.Default.Share,
                        contentDescription = "分享",
                        modifier = Modifier
                            .size(22.dp)
                            .clickable(enabled = !isConverting) {
                                shareOutput(context, outputUriText) { statusMessage = it }
                            },
                        tint = Color.Black,
                    )
                }
            }
        }
    }

    if (isConverting) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.Black)
            Spacer(modifier = Modifier.width(8.dp))
            // Converts the fraction to a whole percent and clamps it, for example 0.456 gives 45
            // and any value above 1 shows 100.
            Text(
                text = "${(progress * 100).toInt().coerceIn(0, 100)}%",
                color = SecondaryTextColor,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Validates the source, resets UI state through the callbacks in a fixed order, then runs the
 * conversion asynchronously. The callbacks are the only way results reach the caller, and
 * onConverting(false) is sent after either success or failure.
 */
internal fun startConvert(
    coroutineScope: CoroutineScope,
    sourceUriText: String,
    coverImageUriText: String,
    selectedPreset: LivePhotoPreset,
    selectedLengthSeconds: Int,
    converter: LivePhotoConverter,
    onStatus: (String) -> Unit,
    onProgress: (Float) -> Unit,
    onConverting: (Boolean) -> Unit,
    onOutput: (Uri, String) -> Unit,
) {
    // A blank string means no video was picked, so conversion stops with a prompt before any state
    // is touched.
    val sourceUri = sourceUriText.takeIf { it.isNotBlank() }?.let { Uri.parse(it) }
    if (sourceUri == null) {
        onStatus("请先选择一个视频")
        return
    }
    // Stays null when no cover was imported, and the request is built with that null.
    val coverImageUri = coverImageUriText.takeIf { it.isNotBlank() }?.let { Uri.parse(it) }

    // Setting the busy flag first disables the generate button on the next recomposition, so a
    // second tap cannot start a parallel conversion.
    onConverting(true)
    onProgress(0f)
    // Blanking the output hides the previous result row and keeps the share controls off until the
    // new result arrives.
    onOutput(Uri.EMPTY, "")
    onStatus("正在转换开头 ${selectedLengthSeconds}s，按 ${selectedPreset.label} 生成封面和动态片段...")

    // Runs in the composable's scope, so leaving the screen cancels the conversion together with
    // its callbacks.
    coroutineScope.launch {
        runCatching {
            converter.convert(
                LivePhotoConversionRequest(
                    sourceUri = sourceUri,
                    preset = selectedPreset,
                    coverImageUri = coverImageUri,
                    lengthSeconds = selectedLengthSeconds,
                ),
                // Progress is posted back through the composition scope.
                onProgress = { value -> coroutineScope.launch { onProgress(value) } },
            )
        }.onSuccess { result ->
            onOutput(result.outputUri, result.displayName)
            // Reports the length actually cut, which can differ from the chosen length; for
            // example 2940 ms becomes 2.94 and is shown as 2.9.
            val actualSeconds = "%.1f".format(result.effectiveDurationMs / 1000f)
            onStatus("已截取开头 ${actualSeconds}s，输出 ${result.outputPreset.label}，已写入相册。")
        }.onFailure { throwable ->
            onStatus(throwable.localizedMessage ?: "实况照片生成失败")
        }
        // Placed after both result branches so the busy flag is cleared whether the conversion
        // succeeded or failed.
        onConverting(false)
    }
}

/**
 * Shares the last generated output through the system chooser, or only posts a status message when
 * there is nothing to share yet.
 */
internal fun shareOutput(
    context: Context,
    outputUriText: String,
    onStatus: (String) -> Unit,
) {
    // A blank string, which startConvert leaves while it runs, is treated as no output.
    val outputUri = outputUriText.takeIf { it.isNotBlank() }?.let { Uri.parse(it) }
    if (outputUri == null) {
        onStatus("暂无可分享的实况照片")
        return
    }

    // Sent as a single JPEG stream attachment, with the output URI carried in EXTRA_STREAM.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "image/jpeg"
        putExtra(Intent.EXTRA_STREAM, outputUri)
        // Lets the receiving app read the content URI even though it has no permission of its own
        // for it.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // Wrapping the intent in a chooser makes the user pick the target each time instead of reusing
    // a default app.
    context.startActivity(Intent.createChooser(intent, "分享冰云实况照片"))
}

/**
 * Card with a bold title above caller-supplied content, matching the padding, shape and color of
 * the hand-built cards above.
 */
@Composable
private fun SettingCard(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = PanelColor),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = title,
                color = Color.Black,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            content()
        }
    }
}

/**
 * Pill-shaped toggle whose fill, border and text colors invert when selected; the tap is handled
 * by the caller, which owns the selection state.
 */
@Composable
private fun OptionChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The clickable modifier sits on the card itself, so the whole 40 dp pill reacts to a tap, not
    // just the label.
    Card(
        modifier = Modifier
            .height(40.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (selected) Color.Black else Color.White,
        ),
        border = BorderStroke(1.dp, if (selected) Color.Black else Color(0xFFC8C8C8)),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = text,
                style = MaterialTheme.typography.labelLarge,
                color = if (selected) Color.White else Color.Black,
            )
        }
    }
}
