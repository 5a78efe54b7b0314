/*
 * Passes each panel client result to the registrar by posting it to the main handler, so the
 * result is handled later on that handler's thread, not inside the callback.
 */
package com.obvimex.box.core.controlpanel

import com.obvimex.box.api.IcyControlPanelClient

internal object PanelClientResultHandler : (IcyControlPanelClient.ControlPanelResult) -> Unit {
    override fun invoke(result: IcyControlPanelClient.ControlPanelResult) {
        IcyBoxControlPanelRegistrar.mainHandler.post {
            IcyBoxControlPanelRegistrar.handlePanelClientResult(result)
        }
    }
}
