/*
 * Composable pieces for the device panel editor dialog: a header preview, an image picker row, a
 * separator note, one text row per field and a clear row. The header shows each value as its
 * trimmed override when that is not blank, and otherwise the value from DetectedDevicePanelInfo.
 * The LazyItemScope extensions turn a nullable override into an empty string. They pass it, with
 * the detected info and the change callback, to a field item object, then invoke that object with
 * the current LazyItemScope as receiver. Image state arrives as a nullable URI plus an importing
 * flag, and the flag disables both image buttons.
 */
package com.obvimex.box.feature.notificationpopup.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.obvimex.box.core.device.DetectedDevicePanelInfo
import com.obvimex.box.core.media.StoredMediaResolver

/**
 * One line of the device panel editor. An empty value shows the detected text as placeholder,
 * which is what the popup shows for an empty field.
 */
@Composable
internal fun DevicePanelField(
    label: String,
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
) {
    // The callback receives the raw text, untrimmed; trimming happens only in the header preview,
    // when it decides whether an override counts as set.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Preview of the page as the popup will show it: each override, or the detected value when the
 * override is blank.
 */
@Composable
internal fun DevicePanelHeaderItem(
    imageUri: String?,
    deviceNameOverride: String?,
    modelOverride: String?,
    systemVersionOverride: String?,
    androidVersionOverride: String?,
    processorOverride: String?,
    memoryOverride: String?,
    detectedInfo: DetectedDevicePanelInfo,
) {
    // The layout is a title above a row that holds the image slot on the left and the six resolved
    // values on the right.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("设备面板", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Same 90:146 shape as the image slot on the popup page.
            Box(
                modifier = Modifier
                    .size(width = 54.dp, height = 88.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFFF3F4F7)),
                contentAlignment = Alignment.Center,
            ) {
                // Both null and whitespace-only URIs show the text placeholder, so an image is
                // loaded only for a URI with visible characters.
                if (imageUri.isNullOrBlank()) {
                    Text("设备图片", style = MaterialTheme.typography.labelSmall, color = Color(0xFF7A7A7A))
                } else {
                    // ContentScale.Fit keeps the whole picture inside the 54x88 slot, leaving
                    // empty bands when the picture's aspect differs.
                    AsyncImage(
                        model = StoredMediaResolver.toUiModel(imageUri),
                        contentDescription = "设备图片",
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
            Column(modifier = Modifier.padding(start = 12.dp)) {
                // Each label is paired with its (override, detected) pair, so one loop renders all
                // six rows in a fixed order.
                listOf(
                    "设备名" to (deviceNameOverride to detectedInfo.deviceName),
                    "型号" to (modelOverride to detectedInfo.model),
                    "系统版本" to (systemVersionOverride to detectedInfo.systemVersion),
                    "安卓版本" to (androidVersionOverride to detectedInfo.androidVersion),
                    "处理器" to (processorOverride to detectedInfo.processor),
                    "内存" to (memoryOverride to detectedInfo.memory),
                ).forEach { (label, values) ->
                    val shown = values.first?.trim()?.takeIf(String::isNotBlank) ?: values.second
                    // Example: the override "  " trims to "" and counts as blank, so the detected
                    // value is shown; " Pixel " shows "Pixel". A single line with an ellipsis
                    // keeps long values from growing the column past the image height.
                    Text("$label：$shown", maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

@Composable
internal fun DevicePanelSectionSeparatorItem() {
    // A divider plus a short note, placed between the header and the editable fields.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        HorizontalDivider()
        Text("留空的项目使用自动识别的信息", style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
internal fun DevicePanelImageItem(
    onImagePick: () -> Unit,
    imageUri: String?,
    onImageClear: () -> Unit,
    isImportingImage: Boolean,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Disabled while an import runs, so a second pick cannot start over the first.
        Button(onClick = onImagePick, enabled = !isImportingImage) {
            Text(
                when {
                    // The importing label wins over both others; a null URI gives the pick label,
                    // and any non-null URI gives the replace label.
                    isImportingImage -> "正在导入…"
                    imageUri == null -> "选择设备图片"
                    else -> "更换设备图片"
                }
            )
        }
        // Removal is offered only when a URI is set; the button only calls onImageClear, and the
        // caller owns the draft state it changes.
        if (imageUri != null) {
            TextButton(onClick = onImageClear, enabled = !isImportingImage) { Text("移除图片") }
        }
    }
}

@Composable
internal fun LazyItemScope.DevicePanelDeviceNameItem(
    deviceNameOverride: String?,
    detectedInfo: DetectedDevicePanelInfo,
    onDeviceNameChange: (String) -> Unit,
) {
    // orEmpty maps a missing override to "", so the field shows the detected placeholder; the item
    // object is then invoked with this LazyItemScope as receiver. The five field items below
    // follow the same pattern.
    DeviceNameFieldItem(deviceNameOverride.orEmpty(), detectedInfo, onDeviceNameChange)(this)
}

@Composable
internal fun LazyItemScope.DevicePanelModelItem(
    modelOverride: String?,
    detectedInfo: DetectedDevicePanelInfo,
    onModelChange: (String) -> Unit,
) {
    ModelFieldItem(modelOverride.orEmpty(), detectedInfo, onModelChange)(this)
}

@Composable
internal fun LazyItemScope.DevicePanelSystemVersionItem(
    systemVersionOverride: String?,
    detectedInfo: DetectedDevicePanelInfo,
    onSystemVersionChange: (String) -> Unit,
) {
    SystemVersionFieldItem(systemVersionOverride.orEmpty(), detectedInfo, onSystemVersionChange)(this)
}

@Composable
internal fun LazyItemScope.DevicePanelAndroidVersionItem(
    androidVersionOverride: String?,
    detectedInfo: DetectedDevicePanelInfo,
    onAndroidVersionChange: (String) -> Unit,
) {
    AndroidVersionFieldItem(androidVersionOverride.orEmpty(), detectedInfo, onAndroidVersionChange)(this)
}

@Composable
internal fun LazyItemScope.DevicePanelProcessorItem(
    processorOverride: String?,
    detectedInfo: DetectedDevicePanelInfo,
    onProcessorChange: (String) -> Unit,
) {
    ProcessorFieldItem(processorOverride.orEmpty(), detectedInfo, onProcessorChange)(this)
}

@Composable
internal fun LazyItemScope.DevicePanelMemoryItem(
    memoryOverride: String?,
    detectedInfo: DetectedDevicePanelInfo,
    onMemoryChange: (String) -> Unit,
) {
    MemoryFieldItem(memoryOverride.orEmpty(), detectedInfo, onMemoryChange)(this)
}

@Composable
internal fun LazyItemScope.DevicePanelClearItem(onClear: () -> Unit) {
    // The clear row is built the same way, through an item object invoked with this scope as
    // receiver.
    ClearButtonItem(onClear)(this)
}
