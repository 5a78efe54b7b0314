package com.obvimex.box.feature.wallpaper.ui

import android.Manifest
import android.app.ActivityManager
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.net.VpnService
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.text.Collator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

import com.obvimex.box.BuildConfig
import com.obvimex.box.R
import com.obvimex.box.feature.notificationpopup.ui.NotificationPopupSettingsPage
import com.obvimex.box.core.common.IcyControlPanelLanguage
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.controlpanel.IcyBoxControlPanelRegistrar
import com.obvimex.box.core.telemetry.AppUsageLogger
import com.obvimex.box.core.ui.component.SettingSwitch
import com.obvimex.box.feature.auth.data.model.AuthSession
import com.obvimex.box.feature.auth.data.model.canDisableTelemetryUpload
import com.obvimex.box.feature.auth.data.model.isMembershipActive
import com.obvimex.box.feature.auth.data.remote.AuthRemoteDataSource
import com.obvimex.box.feature.auth.data.remote.PublicAppRelease

/** Tools whose control-panel card the prefs can switch off (SharedPreferencesManager.set*PanelVisible). */
private val PanelFeatures = setOf(
    ToolboxFeature.WEATHER_WALLPAPER, ToolboxFeature.NFC_WALLPAPER, ToolboxFeature.NFC_POPUP,
    ToolboxFeature.BLUETOOTH_POPUP, ToolboxFeature.BATTERY, ToolboxFeature.FRAMED_SCREENSHOT,
    ToolboxFeature.MUSIC_PAD, ToolboxFeature.CLIPBOARD, ToolboxFeature.GALLERY,
    ToolboxFeature.AUDIO_TUNER, ToolboxFeature.REMOTE, ToolboxFeature.HAPTIC_BLOCK,
    ToolboxFeature.STATUS_BOARD, ToolboxFeature.COLOR_PICKER, ToolboxFeature.SPEED_TEST,
    ToolboxFeature.SELF_NOTIFY, ToolboxFeature.COMPASS,
)

private val NavItems = listOf(
    AppBottomNavItem(MainTab.TOOLBOX, "工具箱", Icons.Default.Apps),
    AppBottomNavItem(MainTab.FAVORITES, "收藏", Icons.Default.Favorite),
    AppBottomNavItem(MainTab.PERMISSIONS, "权限", Icons.Default.Security),
)

/**
 * 主界面：底部三个标签（工具箱、收藏、权限）、账号抽屉、云端公告和每个工具的详情页。
 * launchFeatureId 打开对应工具；launchPanelAction 是控制面板转交过来的动作，处理后调用
 * onLaunchPanelActionConsumed 清掉。
 */
@Composable
fun MainScreen(
    launchFeatureId: String? = null,
    launchPanelAction: String? = null,
    onLaunchPanelActionConsumed: () -> Unit = MainScreenEmptyAction,
    onLogoutRequested: () -> Unit = NoOpAction,
    onMembershipRequired: (AuthSession) -> Unit = IgnoreAuthSession,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val prefs = remember { SharedPreferencesManager(context) }
    val authRemoteDataSource = remember { AuthRemoteDataSource(context) }
    val appUsageLogger = remember { AppUsageLogger(context) }

    val selectedTab = remember { SelectedTabStateFactory() }
    val drawerOpen = remember { AccountDrawerStateFactory() }
    val searchActive = remember { SearchActiveInitializer() }
    val query = remember { ToolboxQueryInitializer() }
    val sortMode = remember { SortModeInitializer() }
    val sortMenuExpanded = remember { mutableStateOf(false) }
    val selectedFeatureState = remember { mutableStateOf<ToolboxFeature?>(null) }
    val popupSettingsOpen = remember { mutableStateOf(false) }
    val featureSelectionHandler = remember { FeatureSelectionHandler(selectedFeatureState) }
    val currentSessionState = remember { mutableStateOf(prefs.getAuthSession()) }
    val accountPanelMessageState = remember { mutableStateOf("") }
    val versionStatusState = remember { mutableStateOf("当前版本 ${BuildConfig.VERSION_NAME}，点击检测更新") }
    val cloudRelease = remember { mutableStateOf<PublicAppRelease?>(null) }
    val permissionState = remember { mutableStateOf(readPermissionCenterState(context)) }

    // Favourites, usage counts, panel switches and language are re-read whenever the plain store
    // changes, including changes made by the control-panel receiver while this screen is open.
    val prefsRevision = remember { mutableIntStateOf(0) }
    DisposableEffect(prefs) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> prefsRevision.intValue++ }
        prefs.registerChangeListener(listener)
        PreferenceListenerDisposable(prefs, listener)
    }
    DisposableEffect(lifecycleOwner) {
        val observer = PermissionResumeObserver(context, permissionState)
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    val revision = prefsRevision.intValue
    val favoriteIds = remember(revision) { prefs.getToolboxFavoriteFeatureIds() }
    val usageCounts = remember(revision) { prefs.getToolboxFeatureUsageCounts() }
    val panelLanguage = remember(revision) { prefs.getIcyControlPanelLanguage() }
    val panelVisible = remember(revision) { PanelFeatures.associateWith { prefs.toolboxPanelVisible(it.id) } }

    LaunchedEffect(authRemoteDataSource) {
        authRemoteDataSource.fetchLatestAppRelease().onSuccess { cloudRelease.value = it }
    }
    LaunchedEffect(launchFeatureId) {
        ToolboxFeature.fromId(launchFeatureId)?.let(featureSelectionHandler)
    }
    // The control-panel receiver forwards the actions it does not run itself together with the
    // tool's id; they open that tool's page.
    LaunchedEffect(launchPanelAction) {
        if (launchPanelAction != null) {
            ToolboxFeature.fromId(launchFeatureId)?.let(featureSelectionHandler)
            onLaunchPanelActionConsumed()
        }
    }

    val openFeature: (ToolboxFeature) -> Unit = { feature ->
        prefs.incrementToolboxFeatureUsage(feature.id)
        featureSelectionHandler(feature)
    }
    val toggleFavorite: (ToolboxFeature) -> Unit = { feature ->
        prefs.setToolboxFeatureFavorite(feature.id, feature.id !in favoriteIds)
        prefsRevision.intValue++
    }
    val setPanelVisible: (ToolboxFeature, Boolean) -> Unit = { feature, visible ->
        prefs.setToolboxPanelVisible(feature.id, visible)
        IcyBoxControlPanelRegistrar.registerOrUpdateFeaturePanel(context, feature.id)
        prefsRevision.intValue++
    }

    val selectedFeature = selectedFeatureState.value
    BackHandler(enabled = selectedFeature != null) { selectedFeatureState.value = null }
    BackHandler(enabled = popupSettingsOpen.value && selectedFeature == null) { popupSettingsOpen.value = false }

    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                if (selectedFeature == null && !popupSettingsOpen.value) {
                    MainTopBar(
                        tab = selectedTab.value,
                        searchActive = searchActive,
                        query = query,
                        sortMode = sortMode,
                        sortMenuExpanded = sortMenuExpanded,
                        panelLanguage = panelLanguage,
                        onOpenDrawer = { drawerOpen.value = true },
                        onOpenNotificationPopup = { popupSettingsOpen.value = true },
                        onPanelLanguageChange = {
                            prefs.setIcyControlPanelLanguage(it)
                            IcyBoxControlPanelRegistrar.registerOrUpdate(context)
                            prefsRevision.intValue++
                        },
                    )
                }
            },
            bottomBar = {
                NavigationBar {
                    NavItems.forEach { item ->
                        NavigationBarItem(
                            selected = selectedTab.value == item.tab && selectedFeature == null && !popupSettingsOpen.value,
                            onClick = {
                                selectedFeatureState.value = null
                                popupSettingsOpen.value = false
                                selectedTab.value = item.tab
                            },
                            icon = { Icon(item.icon, contentDescription = null) },
                            label = { Text(item.label) },
                        )
                    }
                }
            },
        ) { padding ->
            Box(modifier = Modifier.padding(padding)) {
                when {
                    selectedFeature != null -> ToolFeaturePage(selectedFeature) { selectedFeatureState.value = null }
                    popupSettingsOpen.value -> FeaturePage(stringResource(R.string.nav_notification_popup), null, { popupSettingsOpen.value = false }) {
                        NotificationPopupSettingsPage()
                    }
                    selectedTab.value == MainTab.TOOLBOX -> {
                        val needle = query.value.trim()
                        val byInitial = remember { Collator.getInstance(Locale.CHINA) }
                        val features = ToolboxFeature.entries
                            .filter {
                                needle.isEmpty() || it.title.contains(needle, ignoreCase = true) ||
                                    it.subtitle.contains(needle, ignoreCase = true)
                            }
                            // Every title starts with "冰云", so the initial is taken after it.
                            .sortedWith(compareBy(byInitial) { it.title.removePrefix("冰云") })
                            .let { list ->
                                if (sortMode.value == ToolboxSortMode.FREQUENCY) {
                                    list.sortedByDescending { usageCounts[it.id] ?: 0 }
                                } else {
                                    list
                                }
                            }
                        ToolboxList(
                            features = features,
                            favoriteIds = favoriteIds,
                            panelVisible = panelVisible,
                            onOpen = openFeature,
                            onToggleFavorite = toggleFavorite,
                            onPanelVisibleChange = setPanelVisible,
                            header = {
                                cloudRelease.value?.let { release ->
                                    CloudAnnouncementCard(release, prefs)
                                }
                            },
                        )
                    }
                    selectedTab.value == MainTab.FAVORITES -> {
                        val favorites = ToolboxFeature.entries.filter { it.id in favoriteIds }
                        if (favorites.isEmpty()) {
                            Text(
                                "还没有收藏的工具，在工具箱里点星标收藏。",
                                color = AppSecondaryTextColor,
                                modifier = Modifier.padding(24.dp),
                            )
                        } else {
                            ToolboxList(
                                features = favorites,
                                favoriteIds = favoriteIds,
                                panelVisible = panelVisible,
                                onOpen = openFeature,
                                onToggleFavorite = toggleFavorite,
                                onPanelVisibleChange = setPanelVisible,
                            )
                        }
                    }
                    else -> PermissionCenter(permissionState, prefs)
                }
            }
        }

        // Account drawer over everything, closed by back or by a tap beside the card.
        BackHandler(enabled = drawerOpen.value) { drawerOpen.value = false }
        AnimatedVisibility(
            visible = drawerOpen.value,
            enter = fadeIn() + slideInHorizontally { -it },
            exit = fadeOut() + slideOutHorizontally { -it },
        ) {
            val session = currentSessionState.value
            val telemetryLocked = session?.user?.canDisableTelemetryUpload() == false
            val telemetryEnabled = session?.user?.telemetryUploadEnabled == true
            val onTelemetryToggle: (Boolean) -> Unit = { enabled ->
                session?.let {
                    scope.launch {
                        updateTelemetryToggle(
                            authRemoteDataSource, it, enabled, prefs, appUsageLogger,
                            onLogoutRequested, accountPanelMessageState, currentSessionState,
                        )
                    }
                }
            }
            val cardContent = AccountDrawerCardContent(
                membershipStatus = when {
                    session == null -> "未登录"
                    session.user.isMembershipActive() -> "会员有效"
                    else -> "会员未开通"
                },
                onRefreshProfile = {
                    session?.let {
                        scope.launch {
                            refreshAccountSession(
                                authRemoteDataSource, it, prefs, onMembershipRequired,
                                onLogoutRequested, accountPanelMessageState, currentSessionState,
                            )
                        }
                    }
                },
                logUploadStatus = when {
                    telemetryLocked -> "LOG 会员固定开启"
                    telemetryEnabled -> "已开启"
                    else -> "已关闭"
                },
                versionLabel = versionStatusState.value,
                message = accountPanelMessageState.value,
                session = session,
                membershipExpiryText = membershipExpiryText(session),
                telemetryEnabled = telemetryEnabled,
                isTelemetryLocked = telemetryLocked,
                onTelemetryToggle = onTelemetryToggle,
                logUploadAction = { if (!telemetryLocked) onTelemetryToggle(!telemetryEnabled) },
                versionInfoAction = { scope.launch { checkLatestVersion(authRemoteDataSource, versionStatusState) } },
            )
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x66000000))
                    .clickable { drawerOpen.value = false },
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(0.84f)
                        // Disabled clickable keeps taps on the panel from reaching the scrim.
                        .clickable(enabled = false) { },
                ) {
                    Card(
                        modifier = Modifier.fillMaxSize(),
                        shape = RoundedCornerShape(topStart = 0.dp, topEnd = 34.dp, bottomEnd = 34.dp, bottomStart = 0.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFFF8F8F6)),
                    ) {
                        with(cardContent) { invoke() }
                    }
                    TextButton(
                        onClick = onLogoutRequested,
                        modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(end = 12.dp),
                    ) {
                        Text("退出登录", color = Color.Black)
                    }
                }
            }
        }
    }
}

private fun membershipExpiryText(session: AuthSession?): String {
    val user = session?.user ?: return "登录后查看会员有效期"
    if (!user.isMembershipActive()) return "会员未开通"
    val expiry = user.membershipExpiresAtEpochMillis ?: return "会员长期有效"
    return "会员到期：" + SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(expiry))
}

@Composable
private fun MainTopBar(
    tab: MainTab,
    searchActive: MutableState<Boolean>,
    query: MutableState<String>,
    sortMode: MutableState<ToolboxSortMode>,
    sortMenuExpanded: MutableState<Boolean>,
    panelLanguage: IcyControlPanelLanguage,
    onOpenDrawer: () -> Unit,
    onOpenNotificationPopup: () -> Unit,
    onPanelLanguageChange: (IcyControlPanelLanguage) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onOpenDrawer) {
            Icon(Icons.Default.AccountCircle, contentDescription = "账号")
        }
        if (tab == MainTab.TOOLBOX && searchActive.value) {
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                placeholder = { Text("搜索工具") },
                singleLine = true,
                trailingIcon = {
                    ToolboxSearchCloseIcon(query.value) {
                        query.value = ""
                        searchActive.value = false
                    }
                },
                modifier = Modifier.weight(1f),
            )
        } else {
            Text(
                text = NavItems.first { it.tab == tab }.label.takeIf { tab != MainTab.TOOLBOX }
                    ?: stringResource(R.string.app_name),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f).padding(start = 4.dp),
            )
        }
        IconButton(onClick = onOpenNotificationPopup) {
            Icon(Icons.Default.NotificationsActive, contentDescription = stringResource(R.string.nav_notification_popup))
        }
        if (tab == MainTab.TOOLBOX) {
            IconButton(onClick = {
                // Hiding the field clears the query, as the field's close icon does.
                if (searchActive.value) query.value = ""
                searchActive.value = !searchActive.value
            }) {
                Icon(Icons.Default.Search, contentDescription = "搜索")
            }
            Box {
                IconButton(onClick = { sortMenuExpanded.value = true }) {
                    Icon(Icons.Default.MoreVert, contentDescription = "排序与面板语言")
                }
                DropdownMenu(expanded = sortMenuExpanded.value, onDismissRequest = { sortMenuExpanded.value = false }) {
                    DropdownMenuItem(
                        text = { ToolboxSortByInitialText(sortMode.value) },
                        onClick = { ToolboxSortByInitialSelect(sortMenuExpanded) { sortMode.value = it } },
                    )
                    DropdownMenuItem(
                        text = { ToolboxSortByFrequencyText(sortMode.value) },
                        onClick = { ToolboxSortByFrequencySelect(sortMenuExpanded) { sortMode.value = it } },
                    )
                    DropdownMenuItem(
                        text = { ToolboxPanelLanguageText(panelLanguage) },
                        onClick = { ToolboxPanelLanguageToggle(panelLanguage, sortMenuExpanded, onPanelLanguageChange) },
                    )
                }
            }
        }
    }
}

@Composable
private fun ToolboxList(
    features: List<ToolboxFeature>,
    favoriteIds: Set<String>,
    panelVisible: Map<ToolboxFeature, Boolean>,
    onOpen: (ToolboxFeature) -> Unit,
    onToggleFavorite: (ToolboxFeature) -> Unit,
    onPanelVisibleChange: (ToolboxFeature, Boolean) -> Unit,
    header: @Composable () -> Unit = {},
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { header() }
        items(features, key = { it.id }) { feature ->
            val favorite = feature.id in favoriteIds
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .pointerInput(feature) { detectTapGestures(onTap = RowClickHandler { onOpen(feature) }) },
                colors = CardDefaults.cardColors(containerColor = Color.White),
            ) {
                Row(
                    modifier = Modifier.padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Icon(feature.icon, contentDescription = null, tint = Color.Black)
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(feature.title, fontWeight = FontWeight.SemiBold, color = Color.Black)
                        Text(feature.subtitle, color = AppSecondaryTextColor, style = MaterialTheme.typography.bodySmall)
                    }
                    panelVisible[feature]?.let { visible ->
                        Switch(
                            checked = visible,
                            onCheckedChange = { onPanelVisibleChange(feature, it) },
                            modifier = Modifier.semantics { contentDescription = "在控制面板显示 ${feature.title}" },
                        )
                    }
                    Icon(
                        imageVector = if (favorite) Icons.Default.Star else Icons.Default.StarBorder,
                        contentDescription = (if (favorite) "取消收藏 " else "收藏 ") + feature.title,
                        tint = if (favorite) Color(0xFFFFB300) else AppSecondaryTextColor,
                        modifier = Modifier.pointerInput(feature, favorite) {
                            detectTapGestures(onTap = FavoriteToggleHandler { onToggleFavorite(feature) })
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun CloudAnnouncementCard(release: PublicAppRelease, prefs: SharedPreferencesManager) {
    val context = LocalContext.current
    val dismissedVersion = remember { mutableStateOf(prefs.getDismissedAnnouncementVersion()) }
    if (dismissedVersion.value == release.versionName.trim()) return
    if (release.announcementTitle.isBlank() && release.announcementBody.isBlank()) return
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color(0xFFF8F8F6))) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(release.announcementTitle, fontWeight = FontWeight.Bold, color = Color.Black)
            Text(release.announcementBody, color = AppSecondaryTextColor, style = MaterialTheme.typography.bodyMedium)
            val openMore = openCloudAnnouncementUrl(context, release.downloadUrl)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (release.downloadUrl.isNotBlank()) {
                    TextButton(onClick = openMore) { Text("查看详情") }
                }
                TextButton(
                    onClick = dismissCloudAnnouncementForVersion {
                        prefs.setDismissedAnnouncementVersion(release.versionName)
                        dismissedVersion.value = release.versionName.trim()
                    },
                ) { Text("不再提示") }
            }
        }
    }
}

/** 权限中心：每项权限一行，点击打开授权或系统设置页；回到前台时整体刷新。 */
@Composable
private fun PermissionCenter(
    permissionState: MutableState<PermissionCenterState>,
    prefs: SharedPreferencesManager,
) {
    val context = LocalContext.current
    val state = permissionState.value
    val runtimeLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        refreshPermissionState(context, permissionState)
    }
    val activityLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        refreshPermissionState(context, permissionState)
    }
    val packageUri = Uri.parse("package:" + context.packageName)
    fun openSettings(action: String, withPackage: Boolean = true) {
        val intent = Intent(action).apply { if (withPackage) data = packageUri }
        runCatching { activityLauncher.launch(intent) }
            .onFailure { runCatching { activityLauncher.launch(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri)) } }
    }
    fun request(vararg permissions: String) = runtimeLauncher.launch(arrayOf(*permissions))

    val rows: List<Triple<String, Boolean, () -> Unit>> = listOf(
        Triple("定位", state.hasLocationPermission) {
            request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        },
        Triple("蓝牙扫描", state.hasBluetoothScanPermission) { request(Manifest.permission.BLUETOOTH_SCAN) },
        Triple("蓝牙连接", state.hasBluetoothConnectPermission) { request(Manifest.permission.BLUETOOTH_CONNECT) },
        Triple("通知", state.hasNotificationPermission) { request(Manifest.permission.POST_NOTIFICATIONS) },
        Triple("相机", state.hasCameraPermission) { request(Manifest.permission.CAMERA) },
        Triple("麦克风", state.hasRecordAudioPermission) { request(Manifest.permission.RECORD_AUDIO) },
        Triple("读取图片", state.hasImageReadPermission) { request(Manifest.permission.READ_MEDIA_IMAGES) },
        Triple("读取视频", state.hasVideoReadPermission) { request(Manifest.permission.READ_MEDIA_VIDEO) },
        Triple("悬浮窗", state.hasOverlayPermission) { openSettings(Settings.ACTION_MANAGE_OVERLAY_PERMISSION) },
        Triple("通知使用权", state.hasNotificationListenerPermission) {
            openSettings(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, withPackage = false)
        },
        Triple("使用情况访问", state.hasUsageStatsAccess) { openSettings(Settings.ACTION_USAGE_ACCESS_SETTINGS, withPackage = false) },
        Triple("VPN（广告拦截）", state.hasVpnPermission) {
            VpnService.prepare(context)?.let { intent -> runCatching { activityLauncher.launch(intent) } }
        },
        Triple("精确闹钟", state.hasScheduleExactAlarmPermission) { openSettings(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM) },
        Triple("忽略电池优化", state.isIgnoringBatteryOptimizations) {
            openSettings(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        },
        Triple("清单权限（网络、NFC、壁纸、前台服务等）", state.manifestGranted) {
            openSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        },
    )

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            if (state.allRequiredGranted) "全部所需权限已授予" else "还有权限未授予，部分工具可能无法使用",
            fontWeight = FontWeight.SemiBold,
        )
        rows.forEach { (title, granted, onClick) ->
            Row(
                modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(title, modifier = Modifier.weight(1f))
                Text(if (granted) "已授予" else "去授权", color = if (granted) AppSecondaryTextColor else Color(0xFFD32F2F))
            }
        }
        Spacer(Modifier.padding(4.dp))
        SettingSwitch("开机自启动", state.isBootAutoStartEnabled) {
            prefs.setBootAutoStartEnabled(it)
            refreshPermissionState(context, permissionState)
        }
        SettingSwitch("已在系统中允许自启动", state.hasRequestedAutoStartPermission) {
            prefs.setHasRequestedAutoStartPermission(it)
            // Turning it on opens the app's system page, where most systems keep the auto-start entry.
            if (it) openSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            refreshPermissionState(context, permissionState)
        }
        SettingSwitch("在最近任务中隐藏", state.isHideRecentsTaskCardEnabled) { hide ->
            prefs.setHideRecentsTaskCardEnabled(hide)
            context.getSystemService(ActivityManager::class.java)?.appTasks?.forEach { it.setExcludeFromRecents(hide) }
            refreshPermissionState(context, permissionState)
        }
    }
}
