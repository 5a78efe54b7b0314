/*
 * Reports a slider's value to the third-party panels once, when the user releases the thumb;
 * progress and start-of-touch events are ignored, so dragging sends nothing.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.widget.SeekBar
import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlElement

private class SliderRowSeekBarListener(
    private val element: ThirdPartyControlElement,
    private val panels: NotificationPopupThirdPartyPanels,
    private val ownerPackageName: String,
    private val panelId: String,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(
        seekBar: SeekBar?,
        progress: Int,
        fromUser: Boolean,
    ) = Unit

    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // Elements without an action send nothing and skip the collapse check too.
        if (element.action == null) return
        // SeekBar progress starts at zero, so it is shifted by element.min: min 10 with progress
        // 25 sends 35; a null SeekBar sends min itself.
        val value = element.min + (seekBar?.progress ?: 0)
        panels.sendAction(
            ownerPackageName = ownerPackageName,
            panelId = panelId,
            element = element,
            value = value,
        )
        panels.collapseAfterActionIfNeeded(element)
    }
}
