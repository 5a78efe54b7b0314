package com.obvimex.box.feature.nfc.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obvimex.box.R
import com.obvimex.box.feature.nfc.data.model.NfcWallpaperProfile
import com.obvimex.box.feature.nfc.data.repository.NfcWallpaperRepository
import com.obvimex.box.feature.wallpaper.service.WallpaperUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ProfileItemContent(
    private val items: List<NfcWallpaperProfile>,
    private val repository: NfcWallpaperRepository,
    private val context: Context,
    private val helperMessage: MutableState<String>,
    private val editingProfileId: MutableState<String?>,
    private val editingTagContent: MutableState<String>,
    private val editingWallpaperUri: MutableState<String?>,
    private val profiles: MutableState<List<NfcWallpaperProfile>>,
    private val coroutineScope: CoroutineScope
) {
    /**
     * scope is unused but kept so the signature fits a lazy item content call.
     */
    @Composable
    @Suppress("UNUSED_PARAMETER")
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Indexes the list captured at construction, so i must be valid for that list.
        val profile = items[i]
        // On delete, the profile is removed before the refresh so the reloaded list no longer
        // shows it. The message uses this row's captured tagContent.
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
                    profile = profile
                )
            },
            onDelete = {
                repository.deleteProfile(profile.id)
                refreshProfiles(repository, profiles)
                helperMessage.value = context.getString(R.string.nfc_wallpaper_deleted, profile.tagContent)
            },
            onApply = {
                coroutineScope.launch {
                    // Launched in coroutineScope so the click returns at once. The work stops if
                    // that scope is cancelled.
                    WallpaperUtils.applyStillWallpaper(context, profile.wallpaperUri)
                }
            }
        )
    }
}
