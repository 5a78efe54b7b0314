/*
 * Actions a panel sync result can lead to: accept, one of two kinds of retry, or drop.
 */
package com.obvimex.box.core.controlpanel

enum class IcyControlPanelResultAction {
    ACCEPT,
    RETRY_RATE_LIMITED,
    RETRY_STALE_REVISION,
    DROP
}
