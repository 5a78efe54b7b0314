package com.obvimex.box.core.controlpanel

import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlElement

internal object MetricRowLabel : (ThirdPartyControlElement) -> CharSequence {
    /**
     * Rows are labelled by the element id, not by display text.
     */
    override fun invoke(it: ThirdPartyControlElement): CharSequence = it.id
}
