/*
 * Holds a detected vendor with optional evidence and source; evidenceText joins the non-blank ones
 * into lines, or gives null.
 */
package com.obvimex.box.feature.deviceinfo

data class IcyDeviceComponentInfo(
    val vendor: String,
    val evidence: String? = null,
    val source: String? = null
) {
    val evidenceText: String?
        get() = listOfNotNull(
            evidence?.takeIf { it.isNotBlank() },
            source?.takeIf { it.isNotBlank() }?.let { "来源：$it" }
        )
            .joinToString("\n")
            .takeIf { it.isNotBlank() }
}
