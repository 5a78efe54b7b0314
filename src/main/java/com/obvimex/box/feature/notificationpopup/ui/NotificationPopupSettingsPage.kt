/*
 * Builds the settings screen for the notification popup and the dialogs it opens. Each setting is
 * a remembered Compose state seeded from SharedPreferencesManager, and each handler writes both
 * the state and the preference. Control-pool changes go through saveItems, which reads the list
 * back after writing it. An ON_RESUME observer reloads permissions, third-party panel access and
 * the pool. Custom panels are edited through three dialogs: panel content, a shortcut app picker
 * that shares the installed-app list and the picker flag with the filter list (pickerMode decides
 * which one shows), and a device panel editor that writes only on save. Picking a widget chains a
 * pick activity and an optional configure activity, and every failure path deletes the allocated
 * id.
 */
package com.obvimex.box.feature.notificationpopup.ui

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.zIndex
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.common.notificationPopupSystemControlItems
import com.obvimex.box.core.common.notificationPopupThirdPartyPanelAccess
import com.obvimex.box.core.common.queryIntentActivitiesCompat
import com.obvimex.box.core.device.IcyKeepAliveService
import com.obvimex.box.core.device.DevicePanelInfoResolver
import com.obvimex.box.core.permission.PermissionUtils
import com.obvimex.box.feature.notificationpopup.data.model.MusicVisualizerStyle
import com.obvimex.box.feature.notificationpopup.data.model.NotificationDevicePanelConfig
import com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupBarColorMode
import com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupContainerStyle
import com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle
import com.obvimex.box.feature.notificationpopup.data.model.NotificationSystemControlItem
import com.obvimex.box.feature.notificationpopup.data.model.NotificationSystemControlPage
import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlPanelAccess
import com.obvimex.box.feature.notificationpopup.service.NotificationPopupListenerService
import com.obvimex.box.feature.notificationpopup.widget.NotificationPopupWidgetHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The notification popup's settings: permissions, the switch, preview and filter, looks, the
 * control pool and the third-party panels. Every change is written to the preferences at once;
 * the running listener picks it up from there.
 */
@Composable
fun NotificationPopupSettingsPage() {
    val context = LocalContext.current
    // Remembered, so the same manager reference is used across recompositions.
    val prefs = remember { SharedPreferencesManager.getInstance(context) }
    // Null means the permissions have not been read yet; the check just before the main Column
    // triggers the first read during composition.
    val permissionState = remember { mutableStateOf<NotificationPopupPermissionState?>(null) }
    val popupEnabled = remember { mutableStateOf(prefs.isNotificationPopupEnabled()) }
    val refreshToken = remember { mutableIntStateOf(0) }
    // Stays empty until an app picker first opens. The filter list and the shortcut picker both
    // use it.
    val installedApps = remember { mutableStateOf<List<InstalledAppUi>>(emptyList()) }
    val appListLoadError = remember { mutableStateOf<String?>(null) }
    val isLoadingApps = remember { mutableStateOf(false) }
    val transientEnabled = remember { mutableStateOf(prefs.isNotificationPopupTransientEnabled()) }
    val landscapeMusicOnly = remember { mutableStateOf(prefs.isNotificationPopupLandscapeMusicOnlyEnabled()) }
    val filterEnabled = remember { mutableStateOf(prefs.isNotificationPopupFilterEnabled()) }
    val allowedPackages = remember { mutableStateOf(prefs.getNotificationPopupAllowedPackages()) }
    val visualStyle = remember { mutableStateOf(NotificationPopupVisualStyle.fromPreferenceValue(prefs.getNotificationPopupVisualStyle())) }
    val containerStyle = remember { mutableStateOf(NotificationPopupContainerStyle.fromPreferenceValue(prefs.getNotificationPopupContainerStyle())) }
    val barColorMode = remember { mutableStateOf(NotificationPopupBarColorMode.fromPreferenceValue(prefs.getNotificationPopupBarColorMode())) }
    val customBarColor = remember { mutableStateOf(prefs.getNotificationPopupCustomBarColorHex()) }
    val visualizerStyle = remember { mutableStateOf(MusicVisualizerStyle.fromPreferenceValue(prefs.getNotificationMusicVisualizerStyle())) }
    // Seeded from the preference; afterwards it holds whatever saveItems reads back, or the list
    // reloaded on resume.
    val poolItems = remember { mutableStateOf(prefs.notificationPopupSystemControlItems) }
    val panelAccess = remember { mutableStateOf(prefs.notificationPopupThirdPartyPanelAccess) }
    val showAppPicker = remember(ShowAppPickerState())
    val pickerMode = remember(PickerModeState())
    val showPanelContentDialogForId = ShowPanelContentDialogForIdState()
    val targetPanelId = TargetPanelIdState()
    val pendingWidgetId = remember(PendingWidgetIdState())
    val showDevicePanelEditorForId = remember(ShowDevicePanelEditorForIdState())
    // The draft states hold the editor's values until Save; dismissing or cancelling leaves the
    // stored pool item untouched.
    val devicePanelDraftImageUri = remember(DevicePanelDraftImageUriState())
    val devicePanelDraftDeviceName = remember(DevicePanelDraftDeviceNameState())
    val devicePanelDraftModel = remember(DevicePanelDraftModelState())
    val devicePanelDraftSystemVersion = remember(DevicePanelDraftSystemVersionState())
    val devicePanelDraftAndroidVersion = remember(DevicePanelDraftAndroidVersionState())
    val devicePanelDraftProcessor = remember(DevicePanelDraftProcessorState())
    val devicePanelDraftMemory = remember(DevicePanelDraftMemoryState())
    val isImportingDevicePanelImage = remember { mutableStateOf(false) }
    // Drag state: the id of the row being dragged (null when idle), its vertical offset applied as
    // translationY, and each row's measured top and height keyed by id.
    val draggingItemId = remember { mutableStateOf<String?>(null) }
    val draggingOffsetPx = remember { mutableFloatStateOf(0f) }
    val itemTops = remember { mutableStateMapOf<String, Float>() }
    val itemHeights = remember { mutableStateMapOf<String, Int>() }
    val scope = rememberCoroutineScope()

    // The state is set to the list read back from the preference, not to the list passed in, so
    // the UI shows what was stored.
    val onPoolItemsChange = { items: List<NotificationSystemControlItem> -> poolItems.value = saveItems(prefs, items) }
    // Replaces only the item with a matching id; an unknown id leaves the list as it was, but it
    // is still saved.
    val updatePoolItem = { id: String, transform: (NotificationSystemControlItem) -> NotificationSystemControlItem ->
        onPoolItemsChange(poolItems.value.map { if (it.id == id) transform(it) else it })
    }
    // A widget whose provider has a configure screen is stored once that screen returns OK; any
    // other outcome gives the allocated id back to the host.
    val widgetConfigureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val widgetId = pendingWidgetId.intValue
        // Both ids are read before pendingWidgetId is reset, so no later result can reuse the same
        // widget id.
        val panelId = targetPanelId.value
        pendingWidgetId.intValue = AppWidgetManager.INVALID_APPWIDGET_ID
        // Example: RESULT_CANCELED, or a panel id that is now null, takes the else branch and
        // returns the id to the host.
        if (result.resultCode == Activity.RESULT_OK && panelId != null) {
            updatePoolItem(panelId, WidgetLauncherPanelUpdate(context, widgetId))
        } else {
            NotificationPopupWidgetHost.deleteAppWidgetId(context, widgetId)
        }
    }
    // Result of the widget pick activity, which was launched with an id that was already
    // allocated.
    val widgetPickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val widgetId = pendingWidgetId.intValue
        val panelId = targetPanelId.value
        // getAppWidgetInfo can return null for an id that is not bound; a successful result then
        // counts as having no configure screen and is stored directly.
        val configure = AppWidgetManager.getInstance(context).getAppWidgetInfo(widgetId)?.configure
        // A cancelled pick or a missing target panel frees the id and stops the chain.
        if (result.resultCode != Activity.RESULT_OK || panelId == null) {
            pendingWidgetId.intValue = AppWidgetManager.INVALID_APPWIDGET_ID
            NotificationPopupWidgetHost.deleteAppWidgetId(context, widgetId)
        } else if (configure != null) {
            // The id stays pending so the configure result can use it; if the launch throws, the
            // id is freed here instead.
            runCatching {
                widgetConfigureLauncher.launch(
                    Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .setComponent(configure)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                )
            }.onFailure {
                pendingWidgetId.intValue = AppWidgetManager.INVALID_APPWIDGET_ID
                NotificationPopupWidgetHost.deleteAppWidgetId(context, widgetId)
            }
        } else {
            // No configure screen, so the widget is stored at once and nothing stays pending.
            pendingWidgetId.intValue = AppWidgetManager.INVALID_APPWIDGET_ID
            updatePoolItem(panelId, PickWidgetLauncherPanelUpdate(context, widgetId))
        }
    }
    // GetContent gives null when the user backs out, and nothing happens then.
    val devicePanelImageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // The import runs in the page's coroutine scope and receives the importing flag and
            // the draft URI state to update.
            scope.launch {
                DevicePanelImagePicker(context, uri, isImportingDevicePanelImage, devicePanelDraftImageUri)()
            }
        }
    }
    // Copies the stored config into the drafts; a panel without a config starts with a null image
    // and empty fields. The id is set last, and setting it is what makes the editor dialog appear.
    val openDevicePanelEditor = { item: NotificationSystemControlItem ->
        val config = item.devicePanel
        devicePanelDraftImageUri.value = config?.imageUri
        devicePanelDraftDeviceName.value = config?.deviceNameOverride.orEmpty()
        devicePanelDraftModel.value = config?.modelOverride.orEmpty()
        devicePanelDraftSystemVersion.value = config?.systemVersionOverride.orEmpty()
        devicePanelDraftAndroidVersion.value = config?.androidVersionOverride.orEmpty()
        devicePanelDraftProcessor.value = config?.processorOverride.orEmpty()
        devicePanelDraftMemory.value = config?.memoryOverride.orEmpty()
        showDevicePanelEditorForId.value = item.id
    }

    // Permissions can change in system settings while this page is in the background.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so the observer moves to a new owner if it changes, and it is removed on
    // dispose.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Re-reading on each resume picks up permissions granted or revoked in system
                // settings, and panel or pool changes written while the page was hidden.
                refreshPermissions(context, permissionState, popupEnabled, refreshToken)
                panelAccess.value = prefs.notificationPopupThirdPartyPanelAccess
                poolItems.value = prefs.notificationPopupSystemControlItems
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Restarts whenever the picker flag flips. It loads only when a picker opens and the list is
    // empty, so after a failed load (list still empty) the next opening tries again.
    LaunchedEffect(showAppPicker.value) {
        if (showAppPicker.value && installedApps.value.isEmpty()) {
            reloadInstalledApps(isLoadingApps, context, installedApps, appListLoadError)
        }
    }
    // Runs only while the state is null; the refresh sets it, so later recompositions skip it.
    if (permissionState.value == null) refreshPermissions(context, permissionState, popupEnabled, refreshToken)

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        val permissions = permissionState.value
        SettingsCard("权限") {
            // Every granted flag reads false while permissions is still null, so each row offers
            // its settings button until the first read completes.
            PermissionRow("悬浮窗", permissions?.hasOverlayPermission == true) {
                // The package URI opens the overlay setting on this app's own entry.
                context.startActivity(
                    Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            PermissionRow("通知使用权", permissions?.hasNotificationListenerPermission == true) {
                context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            PermissionRow("使用情况访问（最近任务）", permissions?.hasAppListPermission == true) {
                context.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }

        SettingsCard("通知弹窗") {
            // The switch is disabled unless canShowPopup holds. Turning it on writes the
            // preference, syncs the keep-alive service and asks for the listener to bind; turning
            // it off skips the bind request.
            SwitchRow("开启通知弹窗", popupEnabled.value, enabled = permissions?.canShowPopup == true) {
                popupEnabled.value = it
                prefs.setNotificationPopupEnabled(it)
                IcyKeepAliveService.sync(context)
                if (it) NotificationPopupListenerService.ensureBound(context)
            }
            SwitchRow("新通知临时预览", transientEnabled.value) {
                transientEnabled.value = it
                prefs.setNotificationPopupTransientEnabled(it)
            }
            SwitchRow("横屏时只显示音乐", landscapeMusicOnly.value) {
                landscapeMusicOnly.value = it
                prefs.setNotificationPopupLandscapeMusicOnlyEnabled(it)
            }
            SwitchRow("只显示所选应用的通知", filterEnabled.value) {
                filterEnabled.value = it
                prefs.setNotificationPopupFilterEnabled(it)
            }
            if (filterEnabled.value) {
                // Sets the mode to FILTER before toggling, so opening from here always shows the
                // filter list and not the shortcut picker.
                TextButton(onClick = {
                    pickerMode.value = NotificationPopupPickerMode.FILTER.name
                    showAppPicker.value = !showAppPicker.value
                }) {
                    Text(if (showAppPicker.value) "收起应用列表" else "选择应用（已选 ${allowedPackages.value.size} 个）")
                }
            }
            // All three conditions are required: the shortcut picker sets the same flag in
            // PANEL_SHORTCUTS mode, and this list must not render then.
            if (filterEnabled.value && showAppPicker.value && pickerMode.value == NotificationPopupPickerMode.FILTER.name) {
                AppListStatus(isLoadingApps.value, appListLoadError.value)
                installedApps.value.forEach { app ->
                    AppCheckboxRow(app, app.packageName in allowedPackages.value) { checked ->
                        val next = if (checked) allowedPackages.value + app.packageName else allowedPackages.value - app.packageName
                        allowedPackages.value = next
                        prefs.setNotificationPopupAllowedPackages(next)
                    }
                }
            }
        }

        SettingsCard("外观") {
            // Each choice row stores the enum's preferenceValue; the state keeps the enum itself,
            // so the chips compare by equality.
            ChoiceRow("视觉风格", NotificationPopupVisualStyle.entries, visualStyle.value, { it.displayName }) {
                visualStyle.value = it
                prefs.setNotificationPopupVisualStyle(it.preferenceValue)
            }
            ChoiceRow("通知容器", NotificationPopupContainerStyle.entries, containerStyle.value, { it.displayName }) {
                containerStyle.value = it
                prefs.setNotificationPopupContainerStyle(it.preferenceValue)
            }
            ChoiceRow("底栏颜色", NotificationPopupBarColorMode.entries, barColorMode.value, { it.displayName }) {
                barColorMode.value = it
                prefs.setNotificationPopupBarColorMode(it.preferenceValue)
            }
            // The text field appears only in custom mode; the stored hex stays in place when
            // another mode is picked.
            if (barColorMode.value == NotificationPopupBarColorMode.CUSTOM) {
                // The field shows every keystroke, but the preference keeps the last colour the
                // parser accepted: typing "#FF0" leaves the stored value unchanged, while
                // "#FF000000" replaces it.
                OutlinedTextField(
                    value = customBarColor.value,
                    onValueChange = { value ->
                        customBarColor.value = value
                        // Only a colour the parser accepts is stored.
                        if (runCatching { android.graphics.Color.parseColor(value) }.isSuccess) {
                            prefs.setNotificationPopupCustomBarColorHex(value)
                        }
                    },
                    label = { Text("自定义颜色 #AARRGGBB") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            ChoiceRow("音乐律动", MusicVisualizerStyle.entries, visualizerStyle.value, { it.displayName }) {
                visualizerStyle.value = it
                prefs.setNotificationMusicVisualizerStyle(it.preferenceValue)
            }
        }

        SettingsCard("控制池") {
            val items = poolItems.value
            // Rows are rendered in stored pool order, and that order is the one the arrow buttons
            // and the drag handler change.
            items.forEachIndexed { index, item ->
                // Keyed by id, so a dragged row keeps its gesture while it moves through the list.
                key(item.id) {
                    val dragging = draggingItemId.value == item.id
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .onGloballyPositioned {
                                // The top and height measured for each row are the positions the
                                // drag handler uses to locate the other rows.
                                itemTops[item.id] = it.positionInParent().y
                                itemHeights[item.id] = it.size.height
                            }
                            .zIndex(if (dragging) 1f else 0f)
                            .graphicsLayer { translationY = if (dragging) draggingOffsetPx.floatValue else 0f }
                    ) {
                        Icon(
                            Icons.Default.DragHandle,
                            contentDescription = "拖动排序",
                            modifier = Modifier.pointerInput(item.id) {
                                // The start handler marks this row as dragged, end and cancel
                                // clear the drag state, and the move handler gets the measured
                                // positions and onPoolItemsChange so it can reorder and save.
                                detectDragGestures(
                                    onDragStart = DragStartHandler(item, draggingItemId, draggingOffsetPx),
                                    onDragEnd = DragFinishHandler(draggingItemId, draggingOffsetPx),
                                    onDragCancel = DragClearHandler(draggingItemId, draggingOffsetPx),
                                    onDrag = DragMoveHandler(
                                        item, draggingItemId, itemTops, itemHeights, onPoolItemsChange, poolItems, draggingOffsetPx
                                    )
                                )
                            }
                        )
                        // Third-party panels show their access title; other items show the page's
                        // display name.
                        Text(controlItemTitle(item, panelAccess.value), modifier = Modifier.weight(1f))
                        // Custom panels get a content button and device-panel items get an edit
                        // button; other items get neither.
                        if (item.isCustomPanel) {
                            TextButton(onClick = { showPanelContentDialogForId.value = item.id }) { Text("内容") }
                        } else if (item.page == NotificationSystemControlPage.DEVICE_PANEL) {
                            TextButton(onClick = { openDevicePanelEditor(item) }) { Text("编辑") }
                        }
                        // move returns the list unchanged when the target is out of range, and the
                        // button is also disabled on the first row.
                        IconButton(onClick = { poolItems.value = saveItems(prefs, items.move(index, index - 1)) }, enabled = index > 0) {
                            Icon(Icons.Default.KeyboardArrowUp, contentDescription = "上移")
                        }
                        // Disabled on the last row for the same reason.
                        IconButton(onClick = { poolItems.value = saveItems(prefs, items.move(index, index + 1)) }, enabled = index < items.lastIndex) {
                            Icon(Icons.Default.KeyboardArrowDown, contentDescription = "下移")
                        }
                        // Uses the list captured in this composition, so the toggle maps the
                        // enabled flag onto that snapshot and saves it.
                        Switch(
                            checked = item.enabled,
                            onCheckedChange = { enabled ->
                                poolItems.value = saveItems(prefs, items.map { if (it.id == item.id) it.copy(enabled = enabled) else it })
                            }
                        )
                    }
                }
            }
            // The new blank panel is appended at the end of the pool.
            TextButton(onClick = { onPoolItemsChange(items + NotificationSystemControlItem.customPanel()) }) {
                Text("添加空白面板")
            }
        }

        // The card is hidden entirely when there are no third-party access entries.
        if (panelAccess.value.isNotEmpty()) {
            SettingsCard("第三方面板") {
                // Sorted by the value PanelTitleSelector picks, so the order is stable however the
                // preference stores the entries.
                panelAccess.value.sortedWith(compareBy(PanelTitleSelector())).forEach { panel ->
                    SwitchRow(
                        "${panel.title}（${panel.ownerPackageName}）",
                        panel.enabled,
                        onChange = PanelEnabledToggleHandler({ access, enabled ->
                            setThirdPartyPanelEnabled(prefs, access, enabled)
                            // Both lists are re-read from the preference, because enabling a panel
                            // also changes the pool.
                            panelAccess.value = prefs.notificationPopupThirdPartyPanelAccess
                            poolItems.value = prefs.notificationPopupSystemControlItems
                            // Asks the running service to refresh its overlay so it shows the new
                            // panel set.
                            NotificationPopupListenerService.requestOverlayRefresh(context)
                        }, panel)
                    )
                }
            }
        }
    }

    // The content dialog shows while its id matches a pool item, and disappears if that item is
    // gone. Picking a widget allocates an id, records it as pending with the target panel, and
    // then launches the pick activity.
    poolItems.value.firstOrNull { it.id == showPanelContentDialogForId.value }?.let { panel ->
        PanelContentDialog(
            panel = panel,
            widgetLabel = NotificationPopupWidgetHost.resolveWidgetLabel(context, panel.widgetId),
            onPickShortcuts = {
                targetPanelId.value = panel.id
                pickerMode.value = NotificationPopupPickerMode.PANEL_SHORTCUTS.name
                showAppPicker.value = true
            },
            onPickWidget = {
                val widgetId = NotificationPopupWidgetHost.allocateAppWidgetId(context)
                pendingWidgetId.intValue = widgetId
                targetPanelId.value = panel.id
                widgetPickLauncher.launch(
                    Intent(AppWidgetManager.ACTION_APPWIDGET_PICK).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                )
            },
            onRemoveWidget = {
                panel.widgetId?.let { NotificationPopupWidgetHost.deleteAppWidgetId(context, it) }
                updatePoolItem(panel.id, ClearWidgetTransform)
            },
            onEditDevicePanel = { openDevicePanelEditor(panel) },
            onDismiss = { showPanelContentDialogForId.value = null }
        )
    }

    // The target panel is looked up on every composition, so the picker always reflects the stored
    // shortcut list.
    val shortcutPanel = poolItems.value.firstOrNull { it.id == targetPanelId.value }
    // Closing resets the mode to FILTER, so the filter card's list can show again the next time
    // its button is used.
    if (showAppPicker.value && pickerMode.value == NotificationPopupPickerMode.PANEL_SHORTCUTS.name && shortcutPanel != null) {
        val closePicker = {
            showAppPicker.value = false
            pickerMode.value = NotificationPopupPickerMode.FILTER.name
        }
        // The title shows the current count against the limit of 12 shown in the text.
        AlertDialog(
            onDismissRequest = closePicker,
            confirmButton = { TextButton(onClick = closePicker) { Text("完成") } },
            title = { Text("快捷应用（${shortcutPanel.shortcutPackages.size}/12）") },
            text = {
                LazyColumn {
                    // The loading or error status sits above the apps as the list's first item.
                    item { AppListStatus(isLoadingApps.value, appListLoadError.value) }
                    // Keyed by package name, so rows keep their identity when the list reloads.
                    items(installedApps.value, key = { it.packageName }) { app ->
                        AppCheckboxRow(app, app.packageName in shortcutPanel.shortcutPackages) { checked ->
                            val current = shortcutPanel.shortcutPackages
                            // Shortcuts replace a widget, so its id goes back to the host.
                            shortcutPanel.widgetId?.let { NotificationPopupWidgetHost.deleteAppWidgetId(context, it) }
                            // Each toggle builds the new package set from the panel as of this
                            // composition, returns any widget id to the host, and passes the set
                            // to LimitPackagesTransform.
                            updatePoolItem(
                                shortcutPanel.id,
                                LimitPackagesTransform((if (checked) current + app.packageName else current - app.packageName).toSet())
                            )
                        }
                    }
                }
            }
        )
    }

    poolItems.value.firstOrNull { it.id == showDevicePanelEditorForId.value }?.let { panel ->
        val detectedInfo = remember { DevicePanelInfoResolver.resolveDetected(context) }
        val closeEditor = { showDevicePanelEditorForId.value = null }
        DevicePanelEditorDialog(
            content = DevicePanelEditorLazyColumnContent(
                onClear = if (panel.devicePanel != null) {
                    {
                        updatePoolItem(panel.id, ClearDevicePanelTransform)
                        closeEditor()
                    }
                } else {
                    null
                },
                imageUri = devicePanelDraftImageUri.value,
                deviceNameOverride = devicePanelDraftDeviceName.value,
                modelOverride = devicePanelDraftModel.value,
                systemVersionOverride = devicePanelDraftSystemVersion.value,
                androidVersionOverride = devicePanelDraftAndroidVersion.value,
                processorOverride = devicePanelDraftProcessor.value,
                memoryOverride = devicePanelDraftMemory.value,
                detectedInfo = detectedInfo,
                onImagePick = { devicePanelImageLauncher.launch("image/*") },
                onImageClear = { devicePanelDraftImageUri.value = null },
                isImportingImage = isImportingDevicePanelImage.value,
                onDeviceNameChange = { devicePanelDraftDeviceName.value = it },
                onModelChange = { devicePanelDraftModel.value = it },
                onSystemVersionChange = { devicePanelDraftSystemVersion.value = it },
                onAndroidVersionChange = { devicePanelDraftAndroidVersion.value = it },
                onProcessorChange = { devicePanelDraftProcessor.value = it },
                onMemoryChange = { devicePanelDraftMemory.value = it }
            ),
            saveEnabled = !isImportingDevicePanelImage.value,
            onSave = {
                updatePoolItem(panel.id) {
                    // The config is built from the drafts as typed, so an empty field is stored as
                    // "" rather than null; the preview treats blank as unset and shows the
                    // detected value.
                    it.copy(
                        devicePanel = NotificationDevicePanelConfig(
                            imageUri = devicePanelDraftImageUri.value,
                            deviceNameOverride = devicePanelDraftDeviceName.value,
                            modelOverride = devicePanelDraftModel.value,
                            systemVersionOverride = devicePanelDraftSystemVersion.value,
                            androidVersionOverride = devicePanelDraftAndroidVersion.value,
                            processorOverride = devicePanelDraftProcessor.value,
                            memoryOverride = devicePanelDraftMemory.value
                        )
                    )
                }
                closeEditor()
            },
            onDismiss = closeEditor
        )
    }
}

/**
 * Turning a panel on records the choice and puts it into the control pool; turning it off takes
 * it out again.
 */
fun setThirdPartyPanelEnabled(prefs: SharedPreferencesManager, access: ThirdPartyControlPanelAccess, enabled: Boolean) {
    // Only the entry whose stableId matches changes; the others are kept as they are.
    prefs.notificationPopupThirdPartyPanelAccess = prefs.notificationPopupThirdPartyPanelAccess.map {
        if (it.stableId == access.stableId) it.copy(enabled = enabled) else it
    }
    val item = NotificationSystemControlItem.thirdPartyPanel(access.ownerPackageName, access.panelId)
    // Any existing item with the same id is removed first, then appended again when enabled.
    // Example: enabling an already-enabled panel moves it to the end and never duplicates it;
    // disabling just removes it.
    val items = prefs.notificationPopupSystemControlItems.filterNot { it.id == item.id }
    prefs.notificationPopupSystemControlItems = if (enabled) items + item else items
}

/**
 * Reads overlay, notification-access and usage-access state; without both popup permissions the
 * popup switch is shown off.
 */
internal fun refreshPermissions(
    context: Context,
    permissionState: MutableState<NotificationPopupPermissionState?>,
    popupEnabled: MutableState<Boolean>,
    refreshToken: MutableIntState,
) {
    // The listener's component name, compared below against the secure setting.
    val listener = ComponentName(context, NotificationPopupListenerService::class.java)
    // Notification access counts as granted if this package is among the enabled listener
    // packages, or if the secure setting string contains the flattened component name.
    val state = NotificationPopupPermissionState(
        hasOverlayPermission = PermissionUtils.canDrawOverlays(context),
        hasNotificationListenerPermission = NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName) ||
            Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
                .orEmpty().contains(listener.flattenToString()),
        hasAppListPermission = hasUsageAccess(context)
    )
    permissionState.value = state
    // The switch shows on only when both the stored preference and canShowPopup are true.
    popupEnabled.value = SharedPreferencesManager.getInstance(context).isNotificationPopupEnabled() && state.canShowPopup
    // The token is incremented on every refresh, including the first.
    refreshToken.intValue += 1
}

private fun hasUsageAccess(context: Context): Boolean {
    // If the service is missing or the cast fails, usage access counts as denied.
    val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as? android.app.AppOpsManager ?: return false
    // Only MODE_ALLOWED counts; MODE_DEFAULT and every other mode are treated as no access.
    return appOps.unsafeCheckOpNoThrow(
        android.app.AppOpsManager.OPSTR_GET_USAGE_STATS,
        context.applicationInfo.uid,
        context.packageName
    ) == android.app.AppOpsManager.MODE_ALLOWED
}

/**
 * Loads the launchable apps, sorted by label, off the main thread. The states are written on the
 * main thread whatever dispatcher the caller runs on (a Compose UI test resumes effects on the
 * Dispatchers.IO worker, where a write can race the dialog's first measure and never be shown).
 */
internal suspend fun reloadInstalledApps(
    isLoadingApps: MutableState<Boolean>,
    context: Context,
    installedApps: MutableState<List<InstalledAppUi>>,
    appListLoadError: MutableState<String?>,
): Unit = withContext(Dispatchers.Main.immediate) {
    // Runs on the main thread, so the loading text shows before the IO query starts.
    isLoadingApps.value = true
    val result = withContext(Dispatchers.IO) {
        runCatching {
            val packageManager = context.packageManager
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            // Queries launcher activities, drops this app, keeps the first activity's label for
            // each package, and sorts by lowercase label so the order ignores case.
            packageManager.queryIntentActivitiesCompat(launcher)
                .map { InstalledAppUi(it.loadLabel(packageManager).toString(), it.activityInfo.packageName) }
                .filter { it.packageName != context.packageName }
                .distinctBy { it.packageName }
                .sortedBy { it.label.lowercase() }
        }
    }
    // Success replaces the list and clears any earlier error.
    result.onSuccess {
        installedApps.value = it
        appListLoadError.value = null
    }.onFailure {
        // On failure the previous list stays and only the error text is set.
        appListLoadError.value = "读取应用列表失败：${it.message}"
    }
    // Cleared on both paths, so the loading text never stays after a failed read.
    isLoadingApps.value = false
}

private fun controlItemTitle(item: NotificationSystemControlItem, accesses: List<ThirdPartyControlPanelAccess>): String =
    if (item.isThirdPartyPanel) {
        // The panel is matched on both owner package and panel id; when no entry matches, the
        // page's display name is used.
        accesses.firstOrNull { it.ownerPackageName == item.thirdPartyOwnerPackage && it.panelId == item.thirdPartyPanelId }?.title
            ?: item.page.displayName
    } else {
        item.page.displayName
    }

/**
 * Writes the list, then returns what the preference reads back.
 */
private fun saveItems(prefs: SharedPreferencesManager, items: List<NotificationSystemControlItem>): List<NotificationSystemControlItem> {
    prefs.notificationPopupSystemControlItems = items
    return prefs.notificationPopupSystemControlItems
}

/**
 * Example: [a, b, c].move(2, 1) removes c and inserts it at 1, giving [a, c, b]. An out-of-range
 * target returns the same list, while from is not checked here.
 */
private fun <T> List<T>.move(from: Int, to: Int): List<T> {
    if (to !in indices) return this
    return toMutableList().apply { add(to, removeAt(from)) }
}

@Composable
private fun SettingsCard(title: String, content: @Composable () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // The card title is drawn first, then the caller's content, with 8dp between children.
            content()
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        // When enabled is false the switch is shown but cannot be toggled.
        Switch(checked = checked, onCheckedChange = onChange, enabled = enabled)
    }
}

@Composable
private fun PermissionRow(label: String, granted: Boolean, onRequest: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        // A granted permission shows a status label instead of the button, so there is no way to
        // leave settings from a granted row.
        if (granted) {
            Text("已开启", color = MaterialTheme.colorScheme.primary)
        } else {
            TextButton(onClick = onRequest) { Text("去开启") }
        }
    }
}

@Composable
private fun <T> ChoiceRow(label: String, options: List<T>, selected: T, name: (T) -> String, onSelect: (T) -> Unit) {
    Text(label, style = MaterialTheme.typography.bodyMedium)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { option ->
            FilterChip(selected = option == selected, onClick = { onSelect(option) }, label = { Text(name(option)) })
        }
    }
}

/**
 * What a custom panel shows, in the popup's order (device panel, then shortcuts, then widget),
 * and the ways to change it.
 */
@Composable
private fun PanelContentDialog(
    panel: NotificationSystemControlItem,
    widgetLabel: String?,
    onPickShortcuts: () -> Unit,
    onPickWidget: () -> Unit,
    onRemoveWidget: () -> Unit,
    onEditDevicePanel: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("完成") } },
        title = { Text("面板内容") },
        text = {
            Column {
                Text(
                    when {
                        panel.devicePanel != null -> "当前显示：设备面板"
                        panel.shortcutPackages.isNotEmpty() -> "当前显示：${panel.shortcutPackages.size} 个快捷应用"
                        widgetLabel != null -> "当前显示：桌面组件 $widgetLabel"
                        else -> "当前为空白面板"
                    }
                )
                TextButton(onClick = onPickShortcuts) { Text("选择快捷应用（最多 12 个）") }
                TextButton(onClick = onPickWidget) { Text("选择桌面组件") }
                // Removal is offered only when a widget id is stored; the device panel edit button
                // is always shown.
                if (panel.widgetId != null) {
                    TextButton(onClick = onRemoveWidget) { Text("移除桌面组件") }
                }
                TextButton(onClick = onEditDevicePanel) { Text("编辑设备面板") }
            }
        }
    )
}

@Composable
private fun DevicePanelEditorDialog(
    content: DevicePanelEditorLazyColumnContent,
    saveEnabled: Boolean,
    onSave: () -> Unit,
    onDismiss: () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                // weight(1f, fill = false) lets the list shrink to its content but stops it from
                // pushing the button row out of the dialog.
                LazyColumn(
                    modifier = Modifier.weight(1f, fill = false),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    content = content
                )
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss) { Text("取消") }
                    // Save is disabled while an image import runs, so a half-imported draft URI is
                    // never stored.
                    TextButton(onClick = onSave, enabled = saveEnabled) { Text("保存") }
                }
            }
        }
    }
}

@Composable
private fun AppListStatus(isLoading: Boolean, error: String?) {
    // The error text and the loading text can show together while a retry is running.
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    if (isLoading) Text("正在读取应用列表…")
}

@Composable
private fun AppCheckboxRow(app: InstalledAppUi, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        Text(app.label)
    }
}
