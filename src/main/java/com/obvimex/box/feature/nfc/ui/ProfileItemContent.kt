/*
 * Renders the lazy list item at a given index as an NfcPopupProfileCard, reading the profile from
 * the items list it holds. Each time the item is composed, it builds new OpenEditorAction and
 * DeleteProfileAction callbacks that share the same repository, context and state holders. Opening
 * a profile therefore writes the editor states, and deleting one rewrites profiles and
 * helperMessage. The method first works out whether the scope or index changed and may skip its
 * body; otherwise it opens trace and source-information markers, composes the card and closes the
 * markers.
 */
package com.obvimex.box.feature.nfc.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.obvimex.box.feature.nfc.data.model.NfcPopupProfile
import com.obvimex.box.feature.nfc.data.repository.NfcPopupRepository

/**
 * Renders one profile card with open and delete actions.
 */
private class ProfileItemContent(
    private val items: List<NfcPopupProfile>,
    private val repository: NfcPopupRepository,
    private val context: Context,
    private val helperMessage: MutableState<String?>,
    private val editingProfileId: MutableState<String?>,
    private val editingTagContent: MutableState<String>,
    private val editingTitle: MutableState<String>,
    private val editingImageUri: MutableState<String?>,
    private val editingWallpaperUri: MutableState<String?>,
    private val profiles: MutableState<List<NfcPopupProfile>>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        // Bits the caller already set in changed are kept. composer.changed is only asked about an
        // argument whose slot was left at zero.
        var dirty = changed
        if (changed and 0xE == 0) {
            dirty = dirty or if (composer.changed(lazyItemScope)) 0x4 else 0x2
        }
        if (changed and 0x70 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // Skipping needs the masked bits to equal 0x92 exactly and the composer to be skipping.
        // For example, changed = 0 with both arguments unchanged gives dirty = 0x12, which does
        // not match, so the body runs. This return happens before traceEventStart, so there is no
        // trace event to close.
        if (dirty and 0x2DB == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -632812321,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)"
            )
        }
        // index must lie within items, because the profile is read by position from this list.
        val profile = items[index]
        sourceInformationMarkerStart(composer, 1736452123, "C*325@13051L427:NfcPopupConfigSection.kt#p1qm1e")
        // Both callbacks are built again on every composition of this item, and changed = 0x0
        // passes no argument-change bits to the card.
        NfcPopupProfileCard(
            profile = profile,
            onOpen = OpenEditorAction(
                profile = profile,
                repository = repository,
                context = context,
                helperMessage = helperMessage,
                editingProfileId = editingProfileId,
                editingTagContent = editingTagContent,
                editingTitle = editingTitle,
                editingImageUri = editingImageUri,
                editingWallpaperUri = editingWallpaperUri
            ),
            onDelete = DeleteProfileAction(
                repository = repository,
                profile = profile,
                context = context,
                profiles = profiles,
                helperMessage = helperMessage
            ),
            composer = composer,
            changed = 0x0
        )
        // Closes the marker opened before the card, then ends the trace event if a trace is in
        // progress, reversing the order in which they were opened.
        sourceInformationMarkerEnd(composer)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
