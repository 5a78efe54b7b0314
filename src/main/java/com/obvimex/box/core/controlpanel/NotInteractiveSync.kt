/*
 * Filter predicate that keeps only the queued panel syncs not marked interactive.
 */
package com.obvimex.box.core.controlpanel

internal object NotInteractiveSync : (IcyBoxControlPanelRegistrar.QueuedPanelSync) -> Boolean {
    override fun invoke(sync: IcyBoxControlPanelRegistrar.QueuedPanelSync): Boolean = !sync.isInteractive
}
