/*
 * Records a third-party panel together with the package that registered it. stableId trims both
 * the package name and the panel id, so ids that differ only by surrounding whitespace match.
 */
package com.obvimex.box.feature.notificationpopup.data.model

data class RegisteredThirdPartyControlPanel(
    val ownerPackageName: String,
    val panel: ThirdPartyControlPanel,
    val updatedAtMillis: Long = System.currentTimeMillis(),
    val isRestoredSnapshot: Boolean = false,
) {
    val stableId: String
        get() = buildStableId(ownerPackageName, panel.panelId)

    companion object {
        fun buildStableId(ownerPackageName: String, panelId: String): String {
            return "third_party:${ownerPackageName.trim()}:${panelId.trim()}"
        }
    }
}
