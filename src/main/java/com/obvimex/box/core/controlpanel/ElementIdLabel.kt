/*
 * Returns a control element's id unchanged as its label, for callers that take a label function.
 */
package com.obvimex.box.core.controlpanel

import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlElement

internal object ElementIdLabel : (ThirdPartyControlElement) -> CharSequence {
    override fun invoke(element: ThirdPartyControlElement): CharSequence = element.id
}
