/*
 * Holds third-party control panels in memory, keyed by stable id, with every method locked on the
 * object's own monitor. Live panels come in through upsert. A persisted list can be merged in once
 * through restoreSnapshotsIfNeeded, and panels already registered win over it. snapshots builds
 * the list to persist. signature turns one entry into a string that differs whenever any of its
 * listed fields differ.
 */
package com.obvimex.box.feature.notificationpopup.thirdparty

import com.obvimex.box.feature.notificationpopup.data.model.RegisteredThirdPartyControlPanel
import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlElement
import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlPanel

object ThirdPartyControlPanelRegistry {
    /**
     * The linked map keeps first-insertion order, and an upsert that replaces an existing id keeps
     * that id's position, so snapshots lists panels in the order they first appeared.
     */
    private val panels = linkedMapOf<String, RegisteredThirdPartyControlPanel>()
    /**
     * This is set after the first restore, even if that list was empty, so later calls do nothing.
     */
    private var restoredFromSnapshots: Boolean = false

    @Synchronized
    fun upsert(
        ownerPackageName: String,
        panel: ThirdPartyControlPanel,
    ): RegisteredThirdPartyControlPanel {
        val normalizedPanel = panel.normalized()
        val registered = RegisteredThirdPartyControlPanel(
            ownerPackageName = ownerPackageName,
            panel = normalizedPanel,
        )
        // A later upsert with the same stable id replaces the earlier entry, including a restored
        // snapshot.
        panels[registered.stableId] = registered
        return registered
    }

    @Synchronized
    fun restoreSnapshotsIfNeeded(
        snapshots: List<RegisteredThirdPartyControlPanel>,
    ) {
        if (restoredFromSnapshots) {
            return
        }
        snapshots.forEach { registered ->
            val normalizedPanel = registered.panel.normalized()
            // Entries with a blank owner, or with a panel id that is blank after normalization,
            // are dropped silently.
            if (
                registered.ownerPackageName.isBlank() ||
                normalizedPanel.panelId.isBlank()
            ) {
                return@forEach
            }
            val restored = registered.copy(
                ownerPackageName = registered.ownerPackageName.trim(),
                panel = normalizedPanel.withElementsForSnapshot(
                    normalizedPanel.elements.map(ThirdPartyControlElement::toSnapshot),
                ),
                isRestoredSnapshot = true,
            )
            // putIfAbsent keeps panels already registered through upsert ahead of the restored
            // copy.
            panels.putIfAbsent(restored.stableId, restored)
        }
        restoredFromSnapshots = true
    }

    @Synchronized
    fun remove(ownerPackageName: String, panelId: String): Boolean {
        return panels.remove(
            RegisteredThirdPartyControlPanel.buildStableId(
                ownerPackageName = ownerPackageName,
                panelId = panelId,
            ),
        ) != null
    }

    @Synchronized
    fun removeOwner(ownerPackageName: String): List<String> {
        // The ids are collected first so the map is not changed while its values are being
        // iterated. Owner matching is exact, with no trimming.
        val removedIds = panels.values
            .filter { it.ownerPackageName == ownerPackageName }
            .map(RegisteredThirdPartyControlPanel::stableId)
        removedIds.forEach(panels::remove)
        return removedIds
    }

    fun find(ownerPackageName: String?, panelId: String?): RegisteredThirdPartyControlPanel? {
        synchronized(this) {
            // A null or blank argument returns null without a lookup.
            if (ownerPackageName.isNullOrBlank() || panelId.isNullOrBlank()) return null
            return panels[
                RegisteredThirdPartyControlPanel.buildStableId(
                    ownerPackageName = ownerPackageName,
                    panelId = panelId,
                ),
            ]
        }
    }

    @Synchronized
    fun signature(stableId: String): String {
        // An unknown id still yields a distinct string.
        val registered = panels[stableId] ?: return "missing:$stableId"
        // For example, owner "a", panel "p", updatedAtMillis 5, not restored, title "T",
        // hideHeader true and no elements give "a:p:5:false:T:true:".
        return buildString {
            append(registered.ownerPackageName)
            append(':')
            append(registered.panel.panelId)
            append(':')
            append(registered.updatedAtMillis)
            append(':')
            append(registered.isRestoredSnapshot)
            append(':')
            append(registered.panel.title)
            append(':')
            append(registered.panel.hideHeader)
            append(':')
            // Each element's fields are joined by "/" and the elements by ",", so any changed
            // value or a change in element order changes the string.
            append(
                registered.panel.elements.joinToString(",") { element ->
                    listOf(
                        element.id,
                        element.type.name,
                        element.title,
                        element.checked.toString(),
                        element.value.toString(),
                        element.selectedOptionIndex.toString(),
                        element.valueText.orEmpty(),
                    ).joinToString("/")
                },
            )
        }
    }

    @Synchronized
    fun snapshots(): List<RegisteredThirdPartyControlPanel> {
        // Every entry, live or restored, comes back marked as restored, with its elements passed
        // through toSnapshot. The map itself is left unchanged.
        return panels.values.map { registered ->
            val normalizedPanel = registered.panel.normalized()
            registered.copy(
                panel = normalizedPanel.withElementsForSnapshot(
                    normalizedPanel.elements.map(ThirdPartyControlElement::toSnapshot),
                ),
                isRestoredSnapshot = true,
            )
        }
    }
}
