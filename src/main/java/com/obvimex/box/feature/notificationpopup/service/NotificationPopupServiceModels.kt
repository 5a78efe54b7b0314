/*
 * Private value types for the notification popup overlay. An OverlayRowRenderSpec describes one
 * row of a given OverlayRowRenderType, and OverlayBoundState groups a list of those specs with key
 * lists, active bars and a flag. OverlayPanelMetrics and TransientPreviewLayoutMetrics only hold
 * Int and Float sizes and compute nothing. TransientPreviewState pairs an item with a
 * TransientPreviewPlacement. As private top-level declarations, all of these are visible only
 * inside this file.
 */
package com.obvimex.box.feature.notificationpopup.service

/**
 * groupKey is nullable, so a target can carry a key with no group.
 */
private data class ClearAllTarget(
    val key: String,
    val groupKey: String?,
)

/**
 * The spec's type field holds one of these values; nothing in OverlayRowRenderSpec ties a type to
 * which nullable fields are set.
 */
private enum class OverlayRowRenderType {
    TRANSIENT_PREVIEW,
    GROUP,
    NOTIFICATION,
    CLEAR,
    EMPTY,
}

private enum class SystemControlsRenderType {
    PAGE_MUSIC,
    PAGE_TASKS,
    WEATHER,
    POWER_INFO,
}

/**
 * Every optional field defaults to null, zero or false, so a spec built from key and type alone
 * has no group, item or preview. Data class equality compares all fields, so two specs with the
 * same key but different insets or radii are unequal.
 */
private data class OverlayRowRenderSpec(
    val key: String,
    val type: OverlayRowRenderType,
    val position: Int? = null,
    val group: NotificationGroup? = null,
    val item: NotificationPopupItem? = null,
    val topInsetPx: Int = 0,
    val surfaceTopRadiusPx: Int = 0,
    val surfaceBottomRadiusPx: Int = 0,
    val emptyIsError: Boolean = false,
    val transientPreview: TransientPreviewState? = null,
)

/**
 * Two snapshots compare equal only when every list matches element by element and singlePresent
 * agrees.
 */
private data class OverlayBoundState(
    val boundRows: List<OverlayRowRenderSpec>,
    val notificationLayoutRowKeys: List<String>,
    val surfaceFrameRowKeys: List<String>,
    val activeBars: List<NotificationPopupItem>,
    val singlePresent: Boolean,
)

/**
 * Text sizes are Float and all other measures are Int.
 */
private data class OverlayPanelMetrics(
    val notificationWidthPx: Int,
    val notificationBackTopPx: Int,
    val notificationListHeightPx: Int,
    val systemControlCardHeightPx: Int,
    val systemControlCardPaddingHorizontalPx: Int,
    val systemControlCardPaddingVerticalPx: Int,
    val systemControlCellTitleSizePx: Float,
    val systemControlCellValueSizePx: Float,
    val categoryLabelSizePx: Float,
    val categoryLabelHeightPx: Int,
    val categoryLabelMarginStartPx: Int,
    val categoryLabelMarginTopPx: Int,
    val categoryLabelMarginEndPx: Int,
    val transientPreviewHeightPx: Int,
)

private data class TransientPreviewLayoutMetrics(
    val cardHeightPx: Int,
    val cardBottomPaddingPx: Int,
    val cardCornerRadiusPx: Float,
    val maxWidthPx: Int,
    val widthRatio: Float,
    val containerHorizontalPaddingPx: Int,
    val containerVerticalPaddingPx: Int,
    val cardBorderWidthPx: Int,
    val contentPaddingStartPx: Int,
    val contentPaddingEndPx: Int,
    val contentVerticalPaddingPx: Int,
    val iconContainerSizePx: Int,
    val iconSizePx: Int,
    val iconTextSpacingPx: Int,
    val textContentBottomInsetPx: Int,
    val titleTimeSpacingPx: Int,
    val titleTextSizePx: Float,
    val messageTopMarginPx: Int,
    val messageTextSizePx: Float,
    val timeTextSizePx: Float,
    val actionTextSizePx: Float,
    val actionHorizontalPaddingPx: Int,
    val actionVerticalPaddingPx: Int,
    val actionCornerRadiusPx: Float,
    val actionStartMarginPx: Int,
    val wrappedCardFrameGapPx: Int,
    val heightOffsetPx: Int,
    val widthOffsetPx: Int,
    val wrappedFrameBottomInsetPx: Int,
)

/**
 * TransientPreviewState pairs one of these values with the previewed item.
 */
private enum class TransientPreviewPlacement {
    STANDALONE,
    WRAPPED_TOP,
    WRAPPED_BOTTOM,
}

/**
 * One notification as the row specs carry it.
 */
private data class NotificationPopupItem(
    val notification: OverlayNotificationItem,
)

/**
 * Notifications of one app shown under a shared header.
 */
private data class NotificationGroup(
    val packageName: String,
    val items: List<NotificationPopupItem>,
)

/**
 * The preview card currently flashed for a new notification.
 */
private data class TransientPreviewState(
    val item: NotificationPopupItem,
    val placement: TransientPreviewPlacement,
)
