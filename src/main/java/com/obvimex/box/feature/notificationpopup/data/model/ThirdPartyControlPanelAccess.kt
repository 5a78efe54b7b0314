/*
 * Tracks whether a registered third-party panel's entry is enabled, keyed by owner package name
 * and panel id. normalized rejects entries whose keys are blank and tidies the display text.
 * fromRegistered builds an entry from registration data and keeps its update time.
 */
package com.obvimex.box.feature.notificationpopup.data.model

/** 第三方控制面板的入口访问状态。 */
data class ThirdPartyControlPanelAccess(
    val ownerPackageName: String,
    val panelId: String,
    val title: String,
    val subtitle: String? = null,
    val enabled: Boolean = false,
    val updatedAtMillis: Long = System.currentTimeMillis()
) {
    val stableId: String
        get() = RegisteredThirdPartyControlPanel.buildStableId(ownerPackageName, panelId)

    fun normalized(): ThirdPartyControlPanelAccess? {
        val owner = ownerPackageName.trim()
        val id = panelId.trim()
        // Both keys are required for the stable id, so a blank owner or id yields null instead of
        // a partial entry.
        if (owner.isBlank() || id.isBlank()) return null
        return copy(
            ownerPackageName = owner,
            panelId = id,
            title = title.trim().take(MAX_TITLE_LENGTH).ifBlank { id },
            subtitle = subtitle?.trim()?.take(MAX_SUBTITLE_LENGTH)?.ifBlank { null }
        )
    }

    companion object {
        private const val MAX_TITLE_LENGTH = 60
        private const val MAX_SUBTITLE_LENGTH = 120

        /** 只读取注册元数据构建访问状态。 */
        fun fromRegistered(
            registered: RegisteredThirdPartyControlPanel,
            enabled: Boolean = false
        ): ThirdPartyControlPanelAccess = ThirdPartyControlPanelAccess(
            ownerPackageName = registered.ownerPackageName,
            panelId = registered.panel.panelId,
            title = registered.panel.title,
            subtitle = registered.panel.subtitle,
            enabled = enabled,
            updatedAtMillis = registered.updatedAtMillis
        )
    }
}
