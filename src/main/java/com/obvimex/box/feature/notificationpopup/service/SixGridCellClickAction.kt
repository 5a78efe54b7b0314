/*
 * Handles a click on a grid cell's control element: it works out the checked state to report,
 * sends the element through the third-party panels tagged with the owner package and panel id,
 * then asks the panels whether to collapse. The element, panels, package and panel id are fixed at
 * construction, so each cell needs its own instance.
 */
package com.obvimex.box.feature.notificationpopup.service

import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlElement
import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlElementType
import kotlin.jvm.internal.Lambda

private class SixGridCellClickAction(
    private val element: ThirdPartyControlElement,
    private val panels: NotificationPopupThirdPartyPanels,
    private val ownerPackageName: String,
    private val panelId: String,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // Toggles flip their checked state; other elements report it unchanged.
        val nextChecked =
            if (element.type == ThirdPartyControlElementType.TOGGLE) {
                !element.checked
            } else {
                element.checked
            }
        panels.sendAction(
            ownerPackageName = ownerPackageName,
            panelId = panelId,
            element = element,
            checked = nextChecked,
        )
        // Runs for every element type, after the action is sent; whether a collapse happens is
        // decided by the panels from the element.
        panels.collapseAfterActionIfNeeded(element)
    }
}
