/*
 * Shows the settings for NFC popup profiles: an overlay on/off switch, the last tag text read, a
 * status message, and then either the profile list or an editor for one profile. All UI state
 * lives in remembered MutableState holders inside the composable and is passed to top-level
 * helpers, which mutate those holders directly. The editor is open exactly when the edited tag
 * content is non-blank, so openEditor opens it by filling that field and resetEditor closes it by
 * clearing it. A typical flow is openEditor, then optional image or wallpaper imports run as
 * cancellable jobs, then saveProfile writes to the repository, refreshes the list and calls
 * resetEditor. Cancel, Back and the system back gesture first cancel running imports and then
 * reset the editor.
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import com.obvimex.box.R
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.controlpanel.IcyBoxControlPanelRegistrar
import com.obvimex.box.core.media.LocalMediaImporter
import com.obvimex.box.core.ui.component.AppFilledButton
import com.obvimex.box.core.ui.component.InfoCard
import com.obvimex.box.core.ui.component.SettingSwitch
import com.obvimex.box.feature.nfc.data.local.NfcPopupLocalDataSource
import com.obvimex.box.feature.nfc.data.model.NfcPopupProfile
import com.obvimex.box.feature.nfc.data.repository.NfcPopupRepository
import com.obvimex.box.feature.notificationpopup.ui.OverlayPopupPreviewCard
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import java.util.UUID

@Composable
fun NfcPopupConfigSection() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both helpers are remembered so one instance survives recomposition; the repository is built
    // over the local data source and shares the same context.
    val prefManager = remember { SharedPreferencesManager(context) }
    val repository = remember { NfcPopupRepository(NfcPopupLocalDataSource(context)) }

    // Read from the repository once, on first composition; the list changes only when a helper
    // assigns a new value to this state.
    val allProfiles = remember { mutableStateOf(repository.getAllProfiles()) }
    // The editor fields use rememberSaveable, so an open editor and its input survive
    // configuration changes; a null id means the editor is creating a new profile.
    val editingProfileId = rememberSaveable { mutableStateOf<String?>(null) }
    val editingTagContent = rememberSaveable { mutableStateOf("") }
    val editingTitle = rememberSaveable { mutableStateOf("") }
    val editingImageUri = rememberSaveable { mutableStateOf<String?>(null) }
    val editingWallpaperUri = rememberSaveable { mutableStateOf<String?>(null) }
    val helperMessage = rememberSaveable { mutableStateOf<String?>(null) }
    val isOverlayEnabled = rememberSaveable { mutableStateOf(prefManager.isOverlayEnabled()) }
    // Busy flags and job handles use plain remember, so they are not saved and start as false or
    // null again after recreation.
    val isImportingImage = remember { mutableStateOf(false) }
    val isImportingWallpaper = remember { mutableStateOf(false) }
    val imageImportJob = remember { mutableStateOf<Job?>(null) }
    val wallpaperImportJob = remember { mutableStateOf<Job?>(null) }

    // Closing the editor cancels its imports, so they can't write into the next editor.
    fun cancelImports() {
        imageImportJob.value?.cancel()
        wallpaperImportJob.value?.cancel()
    }

    // This single derived flag switches the whole section between the list and the editor, and
    // enables the back handler.
    val isEditingGroup = editingTagContent.value.isNotBlank()

    // The system back gesture is intercepted only while the editor is open; otherwise back behaves
    // normally.
    BackHandler(enabled = isEditingGroup) {
        cancelImports()
        resetEditor(
            editingProfileId = editingProfileId,
            editingTagContent = editingTagContent,
            editingTitle = editingTitle,
            editingImageUri = editingImageUri,
            editingWallpaperUri = editingWallpaperUri,
            isImportingImage = isImportingImage,
            isImportingWallpaper = isImportingWallpaper
        )
    }

    val imagePicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The previous job is captured before the slot is overwritten, so the new job can cancel
        // it and wait for it to finish. For example, picking image A and then image B quickly
        // makes B's job cancel A and join it, so A can never write its URI after B.
        val previousImport = imageImportJob.value
        imageImportJob.value = scope.launch {
            previousImport?.cancelAndJoin()
            importPopupImage(uri, context, isImportingImage, editingImageUri, helperMessage)
        }
    }

    val wallpaperPicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        val previousImport = wallpaperImportJob.value
        // Same cancel-then-join order as the image picker, kept in a separate slot so image and
        // wallpaper imports do not cancel each other.
        wallpaperImportJob.value = scope.launch {
            previousImport?.cancelAndJoin()
            importPopupWallpaper(uri, context, isImportingWallpaper, editingWallpaperUri, helperMessage)
        }
    }

    // The switch saves the new value to preferences and then re-registers the control panel with a
    // fixed panel id.
    SettingSwitch(
        title = stringResource(R.string.overlay_enable),
        checked = isOverlayEnabled.value,
        onCheckedChange = {
            isOverlayEnabled.value = it
            prefManager.setOverlayEnabled(it)
            IcyBoxControlPanelRegistrar.registerOrUpdatePanel(
                context = context,
                panelId = "icybox_nfc_popup"
            )
        }
    )

    InfoCard(
        title = stringResource(R.string.overlay_last_tag),
        content = prefManager.getLastNfcTextContent() ?: stringResource(R.string.status_none)
    )

    // Hidden when the message is null; the helpers set it, and nothing in this section clears it
    // back to null.
    helperMessage.value?.let {
        InfoCard(
            title = stringResource(R.string.nfc_popup_status_title),
            content = it
        )
    }

    if (isEditingGroup) {
        val editorTitle = stringResource(R.string.nfc_popup_editor_title)
        PopupSecondaryHeader(
            title = editorTitle,
            onBack = {
                cancelImports()
                resetEditor(
                    editingProfileId = editingProfileId,
                    editingTagContent = editingTagContent,
                    editingTitle = editingTitle,
                    editingImageUri = editingImageUri,
                    editingWallpaperUri = editingWallpaperUri,
                    isImportingImage = isImportingImage,
                    isImportingWallpaper = isImportingWallpaper
                )
            }
        )
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = Color(0xFFEDEDED))
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Tag content is shown read-only; the user cannot change it here, because
                // openEditor supplies it.
                InfoCard(
                    title = stringResource(R.string.nfc_popup_tag_content),
                    content = editingTagContent.value
                )

                OutlinedTextField(
                    value = editingTitle.value,
                    onValueChange = { editingTitle.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(text = stringResource(R.string.nfc_popup_title_label)) }
                )

                Text(
                    text = stringResource(R.string.nfc_popup_preview_label),
                    style = MaterialTheme.typography.labelLarge
                )

                // A blank title is previewed as the default title, which matches what saveProfile
                // stores for a blank title.
                NfcPopupPreviewCard(
                    title = editingTitle.value.ifBlank { NfcPopupProfile.DEFAULT_TITLE },
                    imageUri = editingImageUri.value
                )

                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Disabled while its own import runs; the wallpaper button stays usable, since
                    // it has its own job slot.
                    AppFilledButton(
                        text = stringResource(R.string.nfc_popup_pick_image),
                        onClick = {
                            imagePicker.launch("image/*")
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !isImportingImage.value
                    )
                    AppFilledButton(
                        text = stringResource(R.string.nfc_popup_pick_wallpaper),
                        onClick = {
                            wallpaperPicker.launch("image/*")
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !isImportingWallpaper.value
                    )
                }
                // Cases are checked in order: an image import in progress wins over a wallpaper
                // import, and only when neither is running does the text show whether a wallpaper
                // is set.
                Text(
                    text = when {
                        isImportingImage.value -> "前置图片导入中..."
                        isImportingWallpaper.value -> "对应壁纸导入中..."
                        editingWallpaperUri.value.isNullOrBlank() -> stringResource(R.string.nfc_popup_wallpaper_missing)
                        else -> stringResource(R.string.nfc_popup_wallpaper_ready)
                    },
                    style = MaterialTheme.typography.bodySmall
                )

                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Disabled during any import; saveProfile checks the same flags again and
                    // shows a message, so the rule holds even if it is called another way.
                    AppFilledButton(
                        text = stringResource(R.string.nfc_popup_save_group),
                        onClick = {
                            saveProfile(
                                repository = repository,
                                context = context,
                                isImportingImage = isImportingImage,
                                isImportingWallpaper = isImportingWallpaper,
                                helperMessage = helperMessage,
                                editingTitle = editingTitle,
                                editingProfileId = editingProfileId,
                                editingTagContent = editingTagContent,
                                editingImageUri = editingImageUri,
                                editingWallpaperUri = editingWallpaperUri,
                                allProfiles = allProfiles
                            )
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !isImportingImage.value && !isImportingWallpaper.value
                    )
                    AppFilledButton(
                        text = stringResource(R.string.btn_cancel),
                        onClick = {
                            cancelImports()
                            resetEditor(
                                editingProfileId = editingProfileId,
                                editingTagContent = editingTagContent,
                                editingTitle = editingTitle,
                                editingImageUri = editingImageUri,
                                editingWallpaperUri = editingWallpaperUri,
                                isImportingImage = isImportingImage,
                                isImportingWallpaper = isImportingWallpaper
                            )
                        },
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    } else {
        // Disabled once the list reaches the profile limit; openEditor separately handles the
        // repository reporting no free tag content.
        AppFilledButton(
            text = stringResource(R.string.nfc_popup_add_group),
            onClick = {
                openEditor(
                    repository = repository,
                    context = context,
                    helperMessage = helperMessage,
                    editingProfileId = editingProfileId,
                    editingTagContent = editingTagContent,
                    editingTitle = editingTitle,
                    editingImageUri = editingImageUri,
                    editingWallpaperUri = editingWallpaperUri,
                    profile = null
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = allProfiles.value.size < NfcPopupProfile.MAX_PROFILE_COUNT
        )

        if (allProfiles.value.isEmpty()) {
            InfoCard(
                title = stringResource(R.string.nfc_popup_empty_title),
                content = stringResource(R.string.nfc_popup_empty_desc)
            )
        } else {
            // The height cap keeps the lazy list bounded when this section sits inside other
            // scrolling content.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Keying items by profile id keeps each card's identity stable when saving
                // re-sorts the list.
                items(allProfiles.value, key = { it.id }) { profile ->
                    NfcPopupProfileCard(
                        profile = profile,
                        onEdit = {
                            openEditor(
                                repository = repository,
                                context = context,
                                helperMessage = helperMessage,
                                editingProfileId = editingProfileId,
                                editingTagContent = editingTagContent,
                                editingTitle = editingTitle,
                                editingImageUri = editingImageUri,
                                editingWallpaperUri = editingWallpaperUri,
                                profile = profile
                            )
                        },
                        onDelete = DeleteProfileAction(repository, profile, context, allProfiles, helperMessage)
                    )
                }
            }
        }
    }
}

/**
 * Replaces the list with the repository's current contents.
 */
internal fun refreshProfiles(
    repository: NfcPopupRepository,
    allProfiles: MutableState<List<NfcPopupProfile>>
) {
    allProfiles.value = repository.getAllProfiles()
}

/**
 * Clearing tag content closes the editor. The title is set to the default title rather than the
 * empty string used at first composition. The busy flags are forced to false so the buttons enable
 * again at once, even if a cancelled job has not yet reached its finally block.
 */
internal fun resetEditor(
    editingProfileId: MutableState<String?>,
    editingTagContent: MutableState<String>,
    editingTitle: MutableState<String>,
    editingImageUri: MutableState<String?>,
    editingWallpaperUri: MutableState<String?>,
    isImportingImage: MutableState<Boolean>,
    isImportingWallpaper: MutableState<Boolean>
) {
    editingProfileId.value = null
    editingTagContent.value = ""
    editingTitle.value = NfcPopupProfile.DEFAULT_TITLE
    editingImageUri.value = null
    editingWallpaperUri.value = null
    isImportingImage.value = false
    isImportingWallpaper.value = false
}

/**
 * A null profile starts a new one from a template tag content given by the repository; otherwise
 * the profile's stored fields are copied into the editor state.
 */
internal fun openEditor(
    repository: NfcPopupRepository,
    context: Context,
    helperMessage: MutableState<String?>,
    editingProfileId: MutableState<String?>,
    editingTagContent: MutableState<String>,
    editingTitle: MutableState<String>,
    editingImageUri: MutableState<String?>,
    editingWallpaperUri: MutableState<String?>,
    profile: NfcPopupProfile?
) {
    if (profile == null) {
        // A null template means the repository has no further tag content to offer: only the limit
        // message is set, and the editor stays closed because tag content remains blank.
        val template = repository.nextTagContent()
        if (template == null) {
            helperMessage.value = context.getString(R.string.nfc_popup_limit_reached)
            return
        }
        // The id stays null so saveProfile generates a fresh UUID for the new profile.
        editingProfileId.value = null
        editingTagContent.value = template
        editingTitle.value = NfcPopupProfile.DEFAULT_TITLE
        editingImageUri.value = null
        editingWallpaperUri.value = null
        helperMessage.value = context.getString(R.string.nfc_popup_created_template, template)
    } else {
        // Keeping the existing id makes the later save replace this profile instead of adding a
        // second one.
        editingProfileId.value = profile.id
        editingTagContent.value = profile.tagContent
        editingTitle.value = profile.title
        editingImageUri.value = profile.customImageUri
        editingWallpaperUri.value = profile.wallpaperUri
        helperMessage.value = context.getString(R.string.nfc_popup_editing, profile.tagContent)
    }
}

/**
 * Builds a profile from the editor fields and saves it through the repository. On success it
 * refreshes the list and closes the editor; on failure it leaves the editor open with the user's
 * input intact.
 */
internal fun saveProfile(
    repository: NfcPopupRepository,
    context: Context,
    isImportingImage: MutableState<Boolean>,
    isImportingWallpaper: MutableState<Boolean>,
    helperMessage: MutableState<String?>,
    editingTitle: MutableState<String>,
    editingProfileId: MutableState<String?>,
    editingTagContent: MutableState<String>,
    editingImageUri: MutableState<String?>,
    editingWallpaperUri: MutableState<String?>,
    allProfiles: MutableState<List<NfcPopupProfile>>
) {
    // This guard stops a save that would store the old URI while an import is still replacing it.
    if (isImportingImage.value || isImportingWallpaper.value) {
        helperMessage.value = "图片或壁纸正在导入中，请稍后再保存"
        return
    }
    // For example, a new profile with the title "  " gets a random UUID as id and the default
    // title, because the title is trimmed before the blank check.
    val profile = NfcPopupProfile(
        id = editingProfileId.value ?: UUID.randomUUID().toString(),
        tagContent = editingTagContent.value,
        title = editingTitle.value.trim().ifBlank { NfcPopupProfile.DEFAULT_TITLE },
        customImageUri = editingImageUri.value,
        wallpaperUri = editingWallpaperUri.value
    )
    val saved = repository.saveProfile(profile)
    // On failure only the message changes; nothing is reset, so the user can retry.
    if (!saved) {
        helperMessage.value = context.getString(R.string.nfc_popup_save_failed)
        return
    }

    // When the repository returns nothing, merge the saved profile into the in-memory list instead
    val latestProfiles = repository.getAllProfiles()
    // A non-empty repository list is treated as the full truth and replaces the in-memory list as
    // it is.
    allProfiles.value = if (latestProfiles.isNotEmpty()) {
        latestProfiles
    } else {
        // upsertProfile already assigns allProfiles, so this branch then writes the same list back
        // to it.
        upsertProfile(allProfiles, profile)
        allProfiles.value
    }

    // The message reads tag content before resetEditor clears it; swapping these two steps would
    // insert an empty string.
    helperMessage.value = context.getString(R.string.nfc_popup_saved, editingTagContent.value)
    resetEditor(
        editingProfileId = editingProfileId,
        editingTagContent = editingTagContent,
        editingTitle = editingTitle,
        editingImageUri = editingImageUri,
        editingWallpaperUri = editingWallpaperUri,
        isImportingImage = isImportingImage,
        isImportingWallpaper = isImportingWallpaper
    )
}

/**
 * Runs one media import and reports through callbacks. The busy flag is set first and cleared in
 * finally, so it goes back to false on success, on null, on an exception and on coroutine
 * cancellation.
 */
internal suspend fun importEditorMedia(
    context: Context,
    helperMessage: MutableState<String?>,
    uri: Uri,
    targetDir: String,
    baseName: String,
    onBusy: (Boolean) -> Unit,
    onSuccess: (String) -> Unit,
    failMessage: String,
    successMessage: String
) {
    onBusy(true)
    try {
        val imported = LocalMediaImporter.importToAppStorage(
            context,
            uri,
            targetDir,
            baseName
        )
        // A null result from the importer counts as failure: only the failure message is set, and
        // onSuccess is not called, so the editor keeps its previous URI.
        if (imported == null) {
            helperMessage.value = failMessage
        } else {
            // The imported path is applied before the success message, so the message never
            // appears without the new value in place.
            onSuccess(imported)
            helperMessage.value = successMessage
        }
    } finally {
        onBusy(false)
    }
}

/**
 * Removes any entry with the same id or the same tag content ignoring case, appends the new
 * profile, and sorts by tag content and then by id. For example, with [p1 "TAG-1", p2 "TAG-2"],
 * saving p3 with "tag-1" gives [p2, p3]: p1 is dropped as a case-insensitive duplicate, and
 * "TAG-2" sorts before "tag-1" because the sort is case-sensitive.
 */
private fun upsertProfile(
    allProfiles: MutableState<List<NfcPopupProfile>>,
    profile: NfcPopupProfile
) {
    allProfiles.value = (
        allProfiles.value.filterNot {
            it.id == profile.id || it.tagContent.equals(profile.tagContent, ignoreCase = true)
        } + profile
    ).sortedWith(compareBy<NfcPopupProfile> { it.tagContent }.thenBy { it.id })
}

/**
 * Shows one profile's title, tag content and wallpaper status, with edit and delete buttons that
 * just forward the callbacks supplied by the caller.
 */
@Composable
private fun NfcPopupProfileCard(
    profile: NfcPopupProfile,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFEDEDED))
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                text = profile.title,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                text = profile.tagContent,
                style = MaterialTheme.typography.bodyMedium
            )
            // A null or blank wallpaper URI is shown as missing, the same test the editor uses for
            // its longer status text.
            Text(
                text = if (profile.wallpaperUri.isNullOrBlank()) {
                    stringResource(R.string.nfc_popup_wallpaper_missing_short)
                } else {
                    stringResource(R.string.nfc_popup_wallpaper_ready_short)
                },
                style = MaterialTheme.typography.bodySmall
            )
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                AppFilledButton(
                    text = stringResource(R.string.nfc_popup_edit_group),
                    onClick = onEdit,
                    modifier = Modifier.weight(1f)
                )
                AppFilledButton(
                    text = stringResource(R.string.nfc_popup_delete_group),
                    onClick = onDelete,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

/**
 * Passes the title and image URI to the shared overlay preview, with an NFC placeholder drawable
 * for when no image is set.
 */
@Composable
private fun NfcPopupPreviewCard(
    title: String,
    imageUri: String?
) {
    OverlayPopupPreviewCard(
        title,
        imageUri,
        R.drawable.ic_nfc_popup_placeholder
    )
}

/**
 * Puts the title on the left and a back text button on the right; the caller decides what going
 * back does.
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
