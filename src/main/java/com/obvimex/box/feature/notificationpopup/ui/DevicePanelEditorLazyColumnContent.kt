/*
 * Builds the rows of a lazy list that edits a device panel, in a fixed order: a header, a
 * separator, an image row, six text-field rows (device name, model, system version, Android
 * version, processor, memory) and an optional clear row. Every value and callback is fixed at
 * construction, and each call to invoke only reads them, so building the list again with the same
 * instance adds the same rows. The class is itself a (LazyListScope) -> Unit function, so it can
 * be handed to code that takes such a function to fill a list.
 */
package com.obvimex.box.feature.notificationpopup.ui

import androidx.compose.foundation.lazy.LazyListScope
import com.obvimex.box.core.device.DetectedDevicePanelInfo

/**
 * Each nullable override is passed unchanged to the rows that use it, together with detectedInfo.
 * The change callbacks are only forwarded to the rows; this class never calls any callback itself.
 */
internal class DevicePanelEditorLazyColumnContent(
    private val onClear: (() -> Unit)?,
    private val imageUri: String?,
    private val deviceNameOverride: String?,
    private val modelOverride: String?,
    private val systemVersionOverride: String?,
    private val androidVersionOverride: String?,
    private val processorOverride: String?,
    private val memoryOverride: String?,
    private val detectedInfo: DetectedDevicePanelInfo,
    private val onImagePick: () -> Unit,
    private val onImageClear: () -> Unit,
    private val isImportingImage: Boolean,
    private val onDeviceNameChange: (String) -> Unit,
    private val onModelChange: (String) -> Unit,
    private val onSystemVersionChange: (String) -> Unit,
    private val onAndroidVersionChange: (String) -> Unit,
    private val onProcessorChange: (String) -> Unit,
    private val onMemoryChange: (String) -> Unit
) : Function1<LazyListScope, Unit> {
    /**
     * Adds eight items when onClear is null and nine otherwise. The items are added without keys,
     * so each row is identified only by its position, and the call order here is the on-screen
     * order.
     */
    override fun invoke(lazyListScope: LazyListScope) {
        // Header
        lazyListScope.item {
            // The header is the only row that receives every override at once, plus the image URI
            // and detectedInfo.
            DevicePanelHeaderItem(
                imageUri = imageUri,
                deviceNameOverride = deviceNameOverride,
                modelOverride = modelOverride,
                systemVersionOverride = systemVersionOverride,
                androidVersionOverride = androidVersionOverride,
                processorOverride = processorOverride,
                memoryOverride = memoryOverride,
                detectedInfo = detectedInfo
            )
        }

        // Static content between header and image section
        lazyListScope.item {
            DevicePanelSectionSeparatorItem()
        }

        // Image Section
        lazyListScope.item {
            // The import flag is forwarded as is, along with both the pick and clear callbacks.
            DevicePanelImageItem(
                onImagePick = onImagePick,
                imageUri = imageUri,
                onImageClear = onImageClear,
                isImportingImage = isImportingImage
            )
        }

        // Device Name
        lazyListScope.item {
            // This row and the five that follow each get one override, the shared detectedInfo and
            // their own change callback.
            DevicePanelDeviceNameItem(
                deviceNameOverride = deviceNameOverride,
                detectedInfo = detectedInfo,
                onDeviceNameChange = onDeviceNameChange
            )
        }

        // Model
        lazyListScope.item {
            DevicePanelModelItem(
                modelOverride = modelOverride,
                detectedInfo = detectedInfo,
                onModelChange = onModelChange
            )
        }

        // System Version
        lazyListScope.item {
            DevicePanelSystemVersionItem(
                systemVersionOverride = systemVersionOverride,
                detectedInfo = detectedInfo,
                onSystemVersionChange = onSystemVersionChange
            )
        }

        // Android Version
        lazyListScope.item {
            DevicePanelAndroidVersionItem(
                androidVersionOverride = androidVersionOverride,
                detectedInfo = detectedInfo,
                onAndroidVersionChange = onAndroidVersionChange
            )
        }

        // Processor
        lazyListScope.item {
            DevicePanelProcessorItem(
                processorOverride = processorOverride,
                detectedInfo = detectedInfo,
                onProcessorChange = onProcessorChange
            )
        }

        // Memory
        lazyListScope.item {
            DevicePanelMemoryItem(
                memoryOverride = memoryOverride,
                detectedInfo = detectedInfo,
                onMemoryChange = onMemoryChange
            )
        }

        // Clear, only when a clear handler is given
        val clearHandler = onClear
        // The handler checked here is the same value the item lambda captures.
        if (clearHandler != null) {
            lazyListScope.item {
                DevicePanelClearItem(
                    onClear = clearHandler
                )
            }
        }
    }

}
