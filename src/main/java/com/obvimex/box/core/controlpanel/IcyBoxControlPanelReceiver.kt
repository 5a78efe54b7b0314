package com.obvimex.box.core.controlpanel

fun isIcyBoxControlPanelCallbackAction(action: String?): Boolean {
    return action == "com.obvimex.box.action.CONTROL_PANEL" ||
        action == "com.obvimex.icylivex.action.THIRD_PARTY_CONTROL_ELEMENT"
}

fun resolveIcyBoxControlPanelAction(appAction: String?, elementId: String?): String? {
    // A nonblank appAction wins over elementId. "speed_test" maps to "speed_test_run", and a blank
    // elementId yields null.
    return when {
        !appAction.isNullOrBlank() -> appAction
        elementId == "speed_test" -> "speed_test_run"
        elementId.isNullOrBlank() -> null
        else -> elementId
    }
}
