/*
 * Panel client disconnect callback that hands the handling to the registrar through its main
 * handler.
 */
package com.obvimex.box.core.controlpanel

internal object PanelClientDisconnected : () -> Unit {
    override fun invoke() {
        IcyBoxControlPanelRegistrar.mainHandler.post { IcyBoxControlPanelRegistrar.handlePanelClientDisconnected() }
    }
}
