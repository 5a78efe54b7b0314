/*
 * Builds the settings section for NFC-triggered wallpaper groups: a switch for the feature, the
 * last NFC text seen, a status message, and either a list of saved groups or an editor for one
 * group. Every piece of UI state lives in MutableState holders created in
 * NfcWallpaperConfigSection, and the top-level helpers below take those holders as parameters and
 * write to them directly. openEditor fills the editor fields, importWallpaper copies a picked
 * image into app storage and stores the copied path, and saveProfile persists the group and then
 * clears the editor through resetEditor. The editor counts as open whenever the tag-content holder
 * is non-blank, so clearing that holder is what closes it.
 */
package com.obvimex.box.feature.nfc.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import coil.compose.AsyncImage
import com.obvimex.box.R
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.controlpanel.IcyBoxControlPanelRegistrar
import com.obvimex.box.core.common.isWallpaperChangeEnabled
import com.obvimex.box.core.media.LocalMediaImporter
import com.obvimex.box.core.media.StoredMediaResolver
import com.obvimex.box.core.ui.component.AppFilledButton
import com.obvimex.box.core.ui.component.InfoCard
import com.obvimex.box.core.ui.component.SettingSwitch
import com.obvimex.box.feature.nfc.data.local.NfcWallpaperLocalDataSource
import com.obvimex.box.feature.nfc.data.model.NfcWallpaperProfile
import com.obvimex.box.feature.nfc.data.repository.NfcWallpaperRepository
import com.obvimex.box.feature.wallpaper.service.WallpaperUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * NFC 修改壁纸配置区。
 *
 * 展示壁纸功能开关、编辑器与组卡片列表，
 * 最多支持 100 个壁纸组。
 */
@Composable
fun NfcWallpaperConfigSection() {
    // The coroutine scope belongs to this composition, so wallpaper imports and test-apply jobs
    // launched from it are cancelled when the section leaves composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { SharedPreferencesManager(context) }
    val repository = remember {
        NfcWallpaperRepository(NfcWallpaperLocalDataSource(context))
    }

    // The profile list is read from the repository once, when this state is first remembered.
    // After that it changes only through refreshProfiles, saveProfile or upsertProfileState.
    val profiles = remember { mutableStateOf(repository.getAllProfiles()) }
    // Editor fields and the status message use rememberSaveable, so an editor that is open
    // survives configuration changes.
    val editingProfileId = rememberSaveable { mutableStateOf<String?>(null) }
    val editingTagContent = rememberSaveable { mutableStateOf("") }
    val editingWallpaperUri = rememberSaveable { mutableStateOf<String?>(null) }
    val helperMessage = rememberSaveable { mutableStateOf<String?>(null) }
    val wallpaperEnabled = rememberSaveable { mutableStateOf(prefs.isWallpaperChangeEnabled) }
    // The import flag and the import Job use plain remember, because a running Job cannot be
    // saved. After the activity is recreated, both start out empty.
    val isImportingWallpaper = remember { mutableStateOf(false) }
    val importJob = remember { mutableStateOf<Job?>(null) }

    // No separate open/closed flag exists. openEditor always writes a tag into the editor, and
    // resetEditor writes an empty string, which closes it.
    val isEditing = editingTagContent.value.isNotBlank()

    // Back closes the editor only while it is open. Otherwise the system back action is left
    // alone. cancel() does not wait for the import to finish, and resetEditor clears the importing
    // flag directly.
    BackHandler(enabled = isEditing) {
        importJob.value?.cancel()
        resetEditor(editingProfileId, editingTagContent, editingWallpaperUri, isImportingWallpaper)
    }

    // GetContent returns null when the user backs out of the picker, and that case leaves the
    // editor unchanged.
    val pickWallpaperLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The previous job is captured before importJob is overwritten, so the new coroutine can
        // still reach it.
        val previousImport = importJob.value
        importJob.value = scope.launch {
            // The new coroutine waits until the old import has finished cancelling. This lets the
            // old import's finally block clear the importing flag before the new import sets it
            // again. Without the join, a late finally could switch the flag off while the new copy
            // is still running.
            previousImport?.cancelAndJoin()
            importWallpaper(
                context = context,
                isImportingWallpaper = isImportingWallpaper,
                helperMessage = helperMessage,
                editingWallpaperUri = editingWallpaperUri,
                uri = uri
            )
        }
    }

    // The switch stores the new value in local state and in preferences, then re-registers the
    // control panel entry so that entry can reflect the change.
    SettingSwitch(
        stringResource(R.string.wallpaper_enable),
        wallpaperEnabled.value
    ) {
        wallpaperEnabled.value = it
        prefs.isWallpaperChangeEnabled = it
        IcyBoxControlPanelRegistrar.registerOrUpdatePanel(context, "icybox_nfc_wallpaper")
    }

    // This value is read straight from preferences and is not backed by state, so it only updates
    // when the section recomposes for some other reason.
    InfoCard(
        stringResource(R.string.nfc_wallpaper_last_title),
        prefs.getLastNfcTextContent() ?: stringResource(R.string.status_none)
    )

    // One status card is shared by every helper below. It shows the most recent message from open,
    // import, save or delete, and it is hidden while the message is null.
    helperMessage.value?.let { message ->
        InfoCard(stringResource(R.string.nfc_popup_status_title), message)
    }

    if (isEditing) {
        PopupSecondaryHeader(
            title = stringResource(R.string.nfc_wallpaper_editor_title)
        ) {
            importJob.value?.cancel()
            resetEditor(editingProfileId, editingTagContent, editingWallpaperUri, isImportingWallpaper)
        }
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                InfoCard(
                    stringResource(R.string.nfc_wallpaper_tag_content),
                    editingTagContent.value
                )
                // Picking is disabled during an import. A second pick is still handled safely
                // through the cancel-and-join above.
                AppFilledButton(
                    stringResource(R.string.wallpaper_pick_image),
                    onClick = { pickWallpaperLauncher.launch("image/*") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isImportingWallpaper.value
                )
                // A preview appears only for a non-blank stored path. StoredMediaResolver turns
                // that path into something AsyncImage can load.
                editingWallpaperUri.value?.takeIf { it.isNotBlank() }?.let { wallpaperUri ->
                    AsyncImage(
                        model = StoredMediaResolver.toUiModel(wallpaperUri),
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(200.dp),
                        contentScale = ContentScale.Crop
                    )
                }
                // Import progress takes priority over the other two messages. While a new image is
                // being copied, the text shows progress even if a previous image is already set.
                Text(
                    text = when {
                        isImportingWallpaper.value -> "壁纸导入中..."
                        !editingWallpaperUri.value.isNullOrBlank() -> stringResource(R.string.nfc_wallpaper_ready)
                        else -> stringResource(R.string.nfc_wallpaper_pick_required)
                    },
                    style = MaterialTheme.typography.bodySmall
                )
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Saving is disabled during an import. saveProfile also checks the same flag
                    // and refuses, in case it is called another way.
                    AppFilledButton(
                        stringResource(R.string.nfc_wallpaper_save_group),
                        onClick = {
                            saveProfile(
                                repository = repository,
                                context = context,
                                isImportingWallpaper = isImportingWallpaper,
                                helperMessage = helperMessage,
                                editingTagContent = editingTagContent,
                                editingWallpaperUri = editingWallpaperUri,
                                editingProfileId = editingProfileId,
                                profiles = profiles
                            )
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !isImportingWallpaper.value
                    )
                    // Cancel throws away unsaved edits and stops any running import. Nothing is
                    // written to the repository.
                    AppFilledButton(
                        stringResource(R.string.btn_cancel),
                        onClick = {
                            importJob.value?.cancel()
                            resetEditor(editingProfileId, editingTagContent, editingWallpaperUri, isImportingWallpaper)
                        },
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    } else {
        // The add button is disabled once the list reaches the maximum profile count. openEditor
        // also handles the repository running out of tags by showing a limit message.
        AppFilledButton(
            stringResource(R.string.nfc_wallpaper_add_group),
            onClick = {
                openEditor(
                    repository = repository,
                    context = context,
                    helperMessage = helperMessage,
                    editingProfileId = editingProfileId,
                    editingTagContent = editingTagContent,
                    editingWallpaperUri = editingWallpaperUri,
                    targetProfile = null
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = profiles.value.size < NfcWallpaperProfile.MAX_PROFILE_COUNT
        )

        if (profiles.value.isEmpty()) {
            InfoCard(
                stringResource(R.string.nfc_wallpaper_empty_title),
                stringResource(R.string.nfc_wallpaper_empty_desc)
            )
        } else {
            // The list's height is capped so it can sit inside a scrolling parent without the
            // nested lazy list having unbounded height.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Items are keyed by profile id, so after a delete or reorder Compose matches each
                // card to its profile rather than to its position.
                items(profiles.value.size, key = { profiles.value[it].id }) { index ->
                    NfcWallpaperProfileItemContent(
                        items = profiles.value,
                        repository = repository,
                        context = context,
                        helperMessage = helperMessage,
                        editingProfileId = editingProfileId,
                        editingTagContent = editingTagContent,
                        editingWallpaperUri = editingWallpaperUri,
                        profiles = profiles,
                        coroutineScope = scope
                    )(this, index)
                }
            }
        }
    }
}

/**
 * 壁纸组卡片。
 *
 * 展示 Tag 内容和快捷操作（试用 / 编辑 / 删除）。
 */
@Composable
private fun NfcWallpaperProfileCard(
    profile: NfcWallpaperProfile,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onTestApply: () -> Unit
) {
    // A card for one saved group. It shows the tag text and passes each of its three buttons
    // straight to the caller's callbacks.
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                text = profile.tagContent,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                text = stringResource(R.string.nfc_wallpaper_ready_short),
                style = MaterialTheme.typography.bodySmall
            )
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                AppFilledButton(
                    stringResource(R.string.nfc_wallpaper_apply_now),
                    onClick = onTestApply,
                    modifier = Modifier.weight(1f)
                )
                AppFilledButton(
                    stringResource(R.string.nfc_popup_edit_group),
                    onClick = onEdit,
                    modifier = Modifier.weight(1f)
                )
                AppFilledButton(
                    stringResource(R.string.nfc_popup_delete_group),
                    onClick = onDelete,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

/**
 * A title row with a back text button, used as the editor's header. Its back action mirrors the
 * system back handler.
 */
@Composable
private fun PopupSecondaryHeader(
    title: String,
    onBack: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleLarge
        )
        TextButton(onClick = onBack) {
            Text(text = stringResource(R.string.btn_back))
        }
    }
}

/**
 * Replaces the in-memory list with whatever the repository now returns, so the UI matches storage
 * even when a delete reported failure.
 */
private fun refreshProfiles(
    repository: NfcWallpaperRepository,
    profiles: MutableState<List<NfcWallpaperProfile>>
) {
    profiles.value = repository.getAllProfiles()
}

/**
 * Removes any entry with the same id, or with the same tag text ignoring case, then appends the
 * profile and sorts by id and then by tag. Example: given [id "1" tag "x", id "2" tag "y"],
 * upserting id "3" tag "X" drops the first entry and gives [id "2", id "3"].
 */
private fun upsertProfileState(
    profiles: MutableState<List<NfcWallpaperProfile>>,
    profile: NfcWallpaperProfile
) {
    profiles.value = profiles.value
        .filterNot { it.id == profile.id || it.tagContent.equals(profile.tagContent, ignoreCase = true) }
        .plus(profile)
        .sortedWith(compareBy<NfcWallpaperProfile>({ it.id }, { it.tagContent }))
}

/**
 * Returns every editor holder to its closed state. Clearing the tag content is what makes
 * isEditing false.
 */
internal fun resetEditor(
    editingProfileId: MutableState<String?>,
    editingTagContent: MutableState<String>,
    editingWallpaperUri: MutableState<String?>,
    isImportingWallpaper: MutableState<Boolean>
) {
    editingProfileId.value = null
    editingTagContent.value = ""
    editingWallpaperUri.value = null
    isImportingWallpaper.value = false
}

/**
 * With no target it starts a new group: the next tag comes from the repository and the id stays
 * null. With a target it loads that group's id, tag and wallpaper for editing.
 */
private fun openEditor(
    repository: NfcWallpaperRepository,
    context: Context,
    helperMessage: MutableState<String?>,
    editingProfileId: MutableState<String?>,
    editingTagContent: MutableState<String>,
    editingWallpaperUri: MutableState<String?>,
    targetProfile: NfcWallpaperProfile?
) {
    if (targetProfile == null) {
        val nextTag = repository.nextTagContent()
        // A null tag from nextTagContent stops the new group. The editor stays closed and only the
        // limit message is shown.
        if (nextTag == null) {
            helperMessage.value = context.getString(R.string.nfc_wallpaper_limit_reached)
            return
        }
        // A null id marks the group as new. saveProfile creates a random UUID for it when it is
        // saved.
        editingProfileId.value = null
        editingTagContent.value = nextTag
        editingWallpaperUri.value = null
        helperMessage.value = context.getString(R.string.nfc_wallpaper_created_template, nextTag)
        return
    }
    // Keeping the existing id means saving writes under the same id instead of creating a second
    // group.
    editingProfileId.value = targetProfile.id
    editingTagContent.value = targetProfile.tagContent
    editingWallpaperUri.value = targetProfile.wallpaperUri
    helperMessage.value = context.getString(R.string.nfc_wallpaper_editing, targetProfile.tagContent)
}

/**
 * Checks that the group can be saved, builds a profile from the editor fields, and stores it
 * through the repository. The editor closes only on success. On failure the editor stays open and
 * shows an error message.
 */
internal fun saveProfile(
    repository: NfcWallpaperRepository,
    context: Context,
    isImportingWallpaper: MutableState<Boolean>,
    helperMessage: MutableState<String?>,
    editingTagContent: MutableState<String>,
    editingWallpaperUri: MutableState<String?>,
    editingProfileId: MutableState<String?>,
    profiles: MutableState<List<NfcWallpaperProfile>>
) {
    // A save during an import would store the old path or no path at all, so it is refused until
    // importWallpaper clears the flag.
    if (isImportingWallpaper.value) {
        helperMessage.value = "壁纸正在导入中，请稍后再保存"
        return
    }
    val wallpaperUri = editingWallpaperUri.value
    // Only null is checked here. A new group always starts with a null path, so it cannot be saved
    // before an image is imported.
    if (wallpaperUri == null) {
        helperMessage.value = context.getString(R.string.nfc_wallpaper_pick_required)
        return
    }
    // The same stored path is used both as the wallpaper and as its preview image.
    val group = NfcWallpaperProfile(
        id = editingProfileId.value ?: UUID.randomUUID().toString(),
        tagContent = editingTagContent.value,
        wallpaperUri = wallpaperUri,
        previewImageUri = wallpaperUri
    )
    if (repository.saveProfile(group)) {
        // After a successful save the list is reloaded from the repository. If that reload comes
        // back empty, the saved group is merged into the current in-memory list instead, so the
        // new group still appears.
        val updatedProfiles = repository.getAllProfiles().ifEmpty {
            upsertProfileState(profiles, group)
            profiles.value
        }
        profiles.value = updatedProfiles
        helperMessage.value = context.getString(R.string.nfc_wallpaper_saved, group.tagContent)
        resetEditor(editingProfileId, editingTagContent, editingWallpaperUri, isImportingWallpaper)
        return
    }
    helperMessage.value = context.getString(R.string.nfc_wallpaper_save_failed)
}

/**
 * Copies the picked content into the app's own wallpaper folder and, on success, points the editor
 * at the copied path. A null result leaves any previously chosen path in place and shows the
 * import-failed message.
 */
internal suspend fun importWallpaper(
    context: Context,
    isImportingWallpaper: MutableState<Boolean>,
    helperMessage: MutableState<String?>,
    editingWallpaperUri: MutableState<String?>,
    uri: Uri
) {
    // The flag is raised before the copy starts, which disables picking and saving and switches
    // the status text to its in-progress form.
    isImportingWallpaper.value = true
    try {
        val copiedPath = LocalMediaImporter.importToAppStorage(
            context = context,
            sourceUri = uri,
            folderName = "wallpaper_profiles",
            filePrefix = "wallpaper_profile"
        )
        if (copiedPath != null) {
            editingWallpaperUri.value = copiedPath
            helperMessage.value = "壁纸导入完成，可以继续配置"
        } else {
            helperMessage.value = context.getString(R.string.nfc_popup_wallpaper_import_failed)
        }
    } finally {
        // The flag is cleared in finally, so it also comes down when the copy throws or the
        // coroutine is cancelled.
        isImportingWallpaper.value = false
    }
}

/**
 * Builds one list row from a snapshot of the profile list and the shared state holders. A new
 * instance is created on every item composition, and invoke receives the index.
 */
private class NfcWallpaperProfileItemContent(
    private val items: List<NfcWallpaperProfile>,
    private val repository: NfcWallpaperRepository,
    private val context: Context,
    private val helperMessage: MutableState<String?>,
    private val editingProfileId: MutableState<String?>,
    private val editingTagContent: MutableState<String>,
    private val editingWallpaperUri: MutableState<String?>,
    private val profiles: MutableState<List<NfcWallpaperProfile>>,
    private val coroutineScope: CoroutineScope
) {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val profile = items[i]
        // Delete always reloads the list from the repository and shows the deleted message only
        // when deleteProfile returns true. Edit reuses openEditor with this profile as the target.
        NfcWallpaperProfileCard(
            profile = profile,
            onEdit = {
                openEditor(
                    repository = repository,
                    context = context,
                    helperMessage = helperMessage,
                    editingProfileId = editingProfileId,
                    editingTagContent = editingTagContent,
                    editingWallpaperUri = editingWallpaperUri,
                    targetProfile = profile
                )
            },
            onDelete = {
                val deleted = repository.deleteProfile(profile.id)
                refreshProfiles(repository, profiles)
                if (deleted) helperMessage.value = context.getString(R.string.nfc_wallpaper_deleted, profile.tagContent)
            },
            onTestApply = {
                coroutineScope.launch {
                    // Applies the stored wallpaper right away, without an NFC scan, in a coroutine
                    // tied to this section's composition scope.
                    WallpaperUtils.applyStillWallpaper(context, profile.wallpaperUri)
                }
            }
        )
    }
}
