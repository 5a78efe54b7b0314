/*
 * Renders the Bluetooth popup settings: a switch that saves the feature flag and starts or stops
 * the monitor service, a list of paired devices loaded off the main thread, and an editor for one
 * per-device popup profile. All state sits in Compose holders created at the top of
 * BluetoothPopupConfigSection, and its local functions read and write them. openEditor or
 * openEditorForDevice fill the editor fields, closeEditor clears them, and saveProfile turns them
 * into a profile and stores it through the repository. Image and wallpaper picks are copied into
 * app storage in coroutines tagged with an editor session number, so an import that finishes after
 * the editor closed is dropped.
 */
package com.obvimex.box.feature.bluetooth.ui

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.obvimex.box.R
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.common.isBluetoothPopupEnabled
import com.obvimex.box.core.controlpanel.IcyBoxControlPanelRegistrar
import com.obvimex.box.core.media.LocalMediaImporter
import com.obvimex.box.core.permission.PermissionUtils
import com.obvimex.box.core.ui.component.AppFilledButton
import com.obvimex.box.core.ui.component.InfoCard
import com.obvimex.box.core.ui.component.SettingSwitch
import com.obvimex.box.feature.bluetooth.data.local.BluetoothPopupLocalDataSource
import com.obvimex.box.feature.bluetooth.data.model.BluetoothPopupProfile
import com.obvimex.box.feature.bluetooth.data.repository.BluetoothPopupRepository
import com.obvimex.box.feature.bluetooth.service.BluetoothMonitorService
import com.obvimex.box.feature.notificationpopup.ui.OverlayPopupPreviewCard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

/**
 * Either the editor or the paired-device list is shown, chosen by editorVisible, under an
 * always-present enable switch and an optional status card fed by helperMessage.
 */
@Composable
fun BluetoothPopupConfigSection() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { SharedPreferencesManager(context) }
    val repository = remember {
        BluetoothPopupRepository(
            BluetoothPopupLocalDataSource(context)
        )
    }

    // Read once on first composition. After that, saveProfile replaces this list, and so can the
    // profile cards below, which are handed the same holder.
    val profiles = remember { mutableStateOf(repository.getAllProfiles()) }
    val bondedDevices = remember { mutableStateOf(listOf<BondedDeviceUi>()) }
    val helperMessage = rememberSaveable { mutableStateOf<String?>(null) }
    val loadError = rememberSaveable { mutableStateOf<String?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    // Editor fields and messages use rememberSaveable so they survive recreation. Device lists,
    // loading and import flags use remember, so they start fresh.
    val popupEnabled = rememberSaveable { mutableStateOf(prefs.isBluetoothPopupEnabled) }

    val editorVisible = rememberSaveable { mutableStateOf(false) }
    val editingProfileId = rememberSaveable { mutableStateOf<String?>(null) }
    val editingDeviceAddress = rememberSaveable { mutableStateOf("") }
    val editingDeviceName = rememberSaveable { mutableStateOf("") }
    // The same default title is also used in closeEditor, openEditorForDevice, saveProfile and the
    // preview.
    val editingTitle = rememberSaveable { mutableStateOf(BluetoothPopupProfile.DEFAULT_TITLE) }
    val editingImageUri = rememberSaveable { mutableStateOf<String?>(null) }
    val editingWallpaperUri = rememberSaveable { mutableStateOf<String?>(null) }
    val isImportingImage = remember { mutableStateOf(false) }
    val isImportingWallpaper = remember { mutableStateOf(false) }
    // Bumped by every closeEditor. Picker callbacks capture the value at pick time and ignore
    // their results once it has changed. For example, an image picked in session 2 whose import
    // ends after Cancel (now session 3) neither sets editingImageUri nor touches isImportingImage.
    val editorSession = remember { mutableStateOf(0) }

    // Resets every editor field to its empty or default value. It leaves helperMessage alone, so
    // the last status text stays on screen.
    fun closeEditor() {
        editorSession.value += 1
        editorVisible.value = false
        editingProfileId.value = null
        editingDeviceAddress.value = ""
        editingDeviceName.value = ""
        editingTitle.value = BluetoothPopupProfile.DEFAULT_TITLE
        editingImageUri.value = null
        editingWallpaperUri.value = null
        isImportingImage.value = false
        isImportingWallpaper.value = false
    }

    // Enabled only while the editor is open, so system back closes the editor there and keeps its
    // normal behavior on the list.
    BackHandler(enabled = editorVisible.value) {
        closeEditor()
    }

    // Read during each composition, not observed. The effects keyed on it re-run only when a later
    // recomposition sees a different value.
    val hasPermission = PermissionUtils.hasBluetoothConnectPermission(context)

    // Loads a stored profile into the editor. Its id is kept, so saveProfile updates that profile
    // instead of creating a new one.
    fun openEditor(profile: BluetoothPopupProfile) {
        editorVisible.value = true
        editingProfileId.value = profile.id
        editingDeviceAddress.value = profile.deviceAddress
        editingDeviceName.value = profile.deviceName.orEmpty()
        editingTitle.value = profile.title
        editingImageUri.value = profile.customImageUri
        editingWallpaperUri.value = profile.wallpaperUri
        helperMessage.value = context.getString(R.string.bluetooth_popup_editing, profile.deviceAddress)
    }

    // An existing profile for the address wins over creating a new one. The limit check applies
    // only to new profiles. closeEditor runs first so a new profile starts with a null id and a
    // fresh session.
    fun openEditorForDevice(device: BondedDeviceUi) {
        val existing = repository.getProfileByDeviceAddress(device.address)
        if (existing != null) {
            openEditor(existing)
            return
        }
        if (!repository.canAddProfile()) {
            helperMessage.value = context.getString(R.string.bluetooth_popup_limit_reached)
            return
        }
        closeEditor()
        editorVisible.value = true
        editingDeviceAddress.value = device.address
        editingDeviceName.value = device.name
        editingTitle.value = BluetoothPopupProfile.DEFAULT_TITLE
        helperMessage.value = context.getString(
            R.string.bluetooth_popup_configuring_device,
            device.name.ifBlank { device.address }
        )
    }

    // Loads the bonded devices when permission is present and empties the list when it is missing.
    // The effect runs again whenever hasPermission changes.
    LaunchedEffect(hasPermission) {
        if (hasPermission) {
            refreshBondedDevices(isLoading, loadError, bondedDevices, context)
        } else {
            bondedDevices.value = emptyList()
        }
    }

    // Only ever starts the service, and does so whenever the flag and permission are both true.
    // Stopping happens only in setPopupEnabled.
    LaunchedEffect(popupEnabled.value, hasPermission) {
        if (popupEnabled.value && hasPermission) BluetoothMonitorService.start(context)
    }

    // Updates the UI state, the saved preference and the service together, then refreshes the
    // control panel entry with the fixed key "icybox_bluetooth_popup".
    fun setPopupEnabled(enabled: Boolean) {
        popupEnabled.value = enabled
        prefs.isBluetoothPopupEnabled = enabled
        if (enabled) BluetoothMonitorService.start(context) else BluetoothMonitorService.stop(context)
        IcyBoxControlPanelRegistrar.registerOrUpdatePanel(context, "icybox_bluetooth_popup")
    }

    // The importing flag is set before the copy and cleared in finally, so it also resets if
    // importToAppStorage throws. A null result shows failureMessage and skips onImported.
    suspend fun importEditorMedia(
        uri: Uri,
        directory: String,
        filePrefix: String,
        setImporting: (Boolean) -> Unit,
        onImported: (String) -> Unit,
        failureMessage: String,
        successMessage: String
    ) {
        setImporting(true)
        try {
            val saved = LocalMediaImporter.importToAppStorage(context, uri, directory, filePrefix)
            if (saved == null) {
                helperMessage.value = failureMessage
                return
            }
            onImported(saved)
            helperMessage.value = successMessage
        } finally {
            setImporting(false)
        }
    }

    // The importing guard repeats the disabled state of the save button, so a save can't store a
    // profile before an image or wallpaper URI arrives.
    fun saveProfile() {
        if (isImportingImage.value || isImportingWallpaper.value) {
            helperMessage.value = "图片或壁纸正在导入中，请稍后再保存"
            return
        }
        // Addresses are stored trimmed and upper-cased, e.g. " aa:bb:cc:dd:ee:ff " becomes
        // "AA:BB:CC:DD:EE:FF", matching the keys used by profileByAddress and upsertProfile.
        val deviceAddress = editingDeviceAddress.value.trim().uppercase()
        if (deviceAddress.isBlank()) {
            helperMessage.value = context.getString(R.string.bluetooth_popup_device_required)
            return
        }
        // Editing keeps the profile id; a new profile gets a random UUID. A blank device name is
        // stored as null and a blank title as the default.
        val id = editingProfileId.value ?: UUID.randomUUID().toString()
        val profile = BluetoothPopupProfile(
            id = id,
            deviceAddress = deviceAddress,
            deviceName = editingDeviceName.value.trim().ifBlank { null },
            title = editingTitle.value.ifBlank { BluetoothPopupProfile.DEFAULT_TITLE },
            customImageUri = editingImageUri.value,
            wallpaperUri = editingWallpaperUri.value
        )
        // On failure the editor stays open with its fields intact, so the user can try again.
        val saved = repository.saveProfile(profile)
        if (!saved) {
            helperMessage.value = context.getString(R.string.bluetooth_popup_save_failed)
            return
        }
        // If the repository reads back nothing, merge the saved profile into the local list instead.
        val latestProfiles = repository.getAllProfiles().ifEmpty {
            upsertProfile(profile, profiles)
            profiles.value
        }
        profiles.value = latestProfiles
        helperMessage.value = context.getString(R.string.bluetooth_popup_saved)
        closeEditor()
    }

    // GetContent returns null when the user backs out of the picker, and then nothing changes.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The session is captured here, before the coroutine starts, so the checks below compare
        // it with the value current when the import finishes.
        val session = editorSession.value
        scope.launch {
            importEditorMedia(
                uri = uri,
                directory = "bluetooth_popup",
                filePrefix = "image",
                setImporting = { if (editorSession.value == session) isImportingImage.value = it },
                onImported = { if (editorSession.value == session) editingImageUri.value = it },
                failureMessage = "展示图导入失败",
                successMessage = "展示图已导入"
            )
        }
    }

    // Works the same way as imagePicker but fills editingWallpaperUri and uses its own importing
    // flag and file prefix.
    val wallpaperPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        val session = editorSession.value
        scope.launch {
            importEditorMedia(
                uri = uri,
                directory = "bluetooth_popup",
                filePrefix = "wallpaper",
                setImporting = { if (editorSession.value == session) isImportingWallpaper.value = it },
                onImported = { if (editorSession.value == session) editingWallpaperUri.value = it },
                failureMessage = "壁纸导入失败",
                successMessage = "壁纸已导入"
            )
        }
    }

    SettingSwitch(
        stringResource(R.string.bluetooth_popup_enable),
        popupEnabled.value,
        { setPopupEnabled(it) }
    )

    helperMessage.value?.let {
        InfoCard(
            stringResource(R.string.nfc_popup_status_title),
            it
        )
    }

    if (editorVisible.value) {
        PopupSecondaryHeader(
            title = stringResource(R.string.bluetooth_popup_editor_title),
            onBack = { closeEditor() }
        )
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = Color(0xFFEDEDED))
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                val displayName = editingDeviceName.value.ifBlank { stringResource(R.string.bluetooth_popup_device_unknown) }
                Text(text = stringResource(R.string.bluetooth_popup_selected_device) + ": " + displayName, style = MaterialTheme.typography.bodyMedium)
                Text(text = stringResource(R.string.bluetooth_popup_selected_address) + ": " + editingDeviceAddress.value, style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(
                    modifier = Modifier.fillMaxWidth(),
                    value = editingTitle.value,
                    onValueChange = { editingTitle.value = it },
                    label = { Text("标题") }
                )

                Text(text = stringResource(R.string.bluetooth_popup_preview_label), style = MaterialTheme.typography.labelLarge)
                // Shows the default title when the field is blank, the same fallback saveProfile
                // stores.
                BluetoothPopupPreviewCard(
                    title = editingTitle.value.ifBlank { BluetoothPopupProfile.DEFAULT_TITLE },
                    imageUri = editingImageUri.value
                )

                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    AppFilledButton(
                        stringResource(R.string.bluetooth_popup_pick_image),
                        { imagePicker.launch("image/*") },
                        Modifier.weight(1f),
                        !isImportingImage.value
                    )
                    AppFilledButton(
                        stringResource(R.string.bluetooth_popup_pick_wallpaper),
                        { wallpaperPicker.launch("image/*") },
                        Modifier.weight(1f),
                        !isImportingWallpaper.value
                    )
                }

                // Only one status line is shown. An image import takes priority over a wallpaper
                // import, which takes priority over whether a wallpaper is set.
                val importStatus = when {
                    isImportingImage.value -> stringResource(R.string.bluetooth_popup_importing_image)
                    isImportingWallpaper.value -> stringResource(R.string.bluetooth_popup_importing_wallpaper)
                    !editingWallpaperUri.value.isNullOrBlank() -> stringResource(R.string.bluetooth_popup_wallpaper_ready)
                    else -> stringResource(R.string.bluetooth_popup_wallpaper_missing)
                }
                Text(text = importStatus, style = MaterialTheme.typography.bodySmall)

                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Disabled while either import runs. saveProfile also checks this, in case it
                    // is reached another way.
                    AppFilledButton(
                        stringResource(R.string.bluetooth_popup_save_group),
                        { saveProfile() },
                        Modifier.weight(1f),
                        !isImportingImage.value && !isImportingWallpaper.value
                    )
                    AppFilledButton(
                        stringResource(R.string.btn_cancel),
                        { closeEditor() },
                        Modifier.weight(1f)
                    )
                }
            }
        }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Disabled without permission and while a load is running, so two refreshes can't
            // overlap from this button.
            AppFilledButton(
                stringResource(R.string.bluetooth_popup_refresh_paired),
                { scope.launch { refreshBondedDevices(isLoading, loadError, bondedDevices, context) } },
                Modifier.fillMaxWidth(),
                hasPermission && !isLoading.value
            )

            // An error takes priority over an empty list. While a refresh runs, the list is empty,
            // so the empty card shows until it finishes.
            when {
                loadError.value != null -> {
                    InfoCard(
                        stringResource(R.string.bluetooth_popup_paired_title),
                        stringResource(R.string.bluetooth_popup_load_failed, loadError.value.orEmpty())
                    )
                }

                bondedDevices.value.isEmpty() -> {
                    InfoCard(
                        stringResource(R.string.bluetooth_popup_paired_title),
                        stringResource(R.string.bluetooth_popup_paired_empty)
                    )
                }

                else -> {
                    Text(text = stringResource(R.string.bluetooth_popup_paired_title), style = MaterialTheme.typography.titleMedium)
                    // Built from the in-memory profiles list, which is read once at start and
                    // replaced only after a save or a delete. If two profiles share an address,
                    // the later one wins.
                    val profileByAddress = profiles.value.associateBy { it.deviceAddress.trim().uppercase() }
                    // Items are keyed by device address, and the height is capped at 420 dp so a
                    // long paired list scrolls inside the section.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 420.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        items(bondedDevices.value, key = { it.address }) { device ->
                            val profile = profileByAddress[device.address.trim().uppercase()]
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                colors = CardDefaults.cardColors(containerColor = Color(0xFFEDEDED))
                            ) {
                                with(
                                    DeviceProfileContent(device, profile, repository, context, helperMessage, profiles) {
                                        // A card whose address already has a profile opens it
                                        // directly. Otherwise openEditorForDevice checks the
                                        // repository again and applies the profile limit.
                                        if (profile != null) openEditor(profile) else openEditorForDevice(device)
                                    }
                                ) { Content() }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun BluetoothPopupPreviewCard(
    title: String,
    imageUri: String?
) {
    // Passes the Bluetooth placeholder drawable along with the title and image URI to the shared
    // overlay preview.
    OverlayPopupPreviewCard(
        title,
        imageUri,
        R.drawable.ic_bluetooth_popup_placeholder
    )
}

@Composable
private fun PopupSecondaryHeader(
    title: String,
    onBack: () -> Unit
) {
    // Title on the left and a back button on the right, spread apart by SpaceBetween.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = title, style = MaterialTheme.typography.titleLarge)
        TextButton(onClick = onBack) { Text("<") }
    }
}

/**
 * Used only when the repository returns an empty list after a successful save. Any entry with the
 * same id or the same normalized address is removed before the profile is added, so at most one
 * entry per address remains. The list is then sorted newest first by createdAt.
 */
private fun upsertProfile(profile: BluetoothPopupProfile, profiles: MutableState<List<BluetoothPopupProfile>>) {
    val deviceAddress = profile.deviceAddress.trim().uppercase()
    val filtered = profiles.value.filterNot {
        it.id == profile.id || it.deviceAddress.trim().uppercase() == deviceAddress
    }.toMutableList()
    filtered.add(profile.copy(deviceAddress = deviceAddress))
    profiles.value = filtered.sortedByDescending { it.createdAt }
}

/**
 * The list is cleared before loading, so stale devices disappear during the refresh. The load runs
 * on Dispatchers.Default inside runCatching, so an exception becomes loadError (its message, or
 * "load failed") and no crash. isLoading is cleared on both paths.
 */
internal suspend fun refreshBondedDevices(
    isLoading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    bondedDevices: MutableState<List<BondedDeviceUi>>,
    context: Context
) {
    isLoading.value = true
    loadError.value = null
    bondedDevices.value = emptyList()
    val load = withContext(Dispatchers.Default) {
        runCatching { loadBondedDevices(context) }
    }
    load.onSuccess {
        bondedDevices.value = it
        loadError.value = null
    }.onFailure {
        bondedDevices.value = emptyList()
        loadError.value = it.message ?: "load failed"
    }
    isLoading.value = false
}

/**
 * Returns an empty list when permission, the BluetoothManager or the adapter is missing, and when
 * reading the bonded set throws. A name or address that throws becomes an empty string.
 */
private fun loadBondedDevices(context: Context): List<BondedDeviceUi> {
    if (!PermissionUtils.hasBluetoothConnectPermission(context)) return emptyList()
    val manager = context.getSystemService(BluetoothManager::class.java) ?: return emptyList()
    val adapter: BluetoothAdapter = manager.adapter ?: return emptyList()
    val bonded = runCatching { adapter.bondedDevices }.getOrNull().orEmpty()
    // Devices with blank addresses are dropped. Named devices sort before unnamed ones, then by
    // lower-cased name, then by address. For example, "", "beta" and "Alpha" end up as Alpha,
    // beta, then the unnamed device.
    return bonded.map { device ->
        BondedDeviceUi(
            name = runCatching { device.name }.getOrNull().orEmpty(),
            address = runCatching { device.address }.getOrNull().orEmpty()
        )
    }.filter { it.address.isNotBlank() }.sortedWith(
        compareBy<BondedDeviceUi>({ it.name.isBlank() }, { it.name.lowercase() }, { it.address })
    )
}
