/*
 * Picks the English or the Chinese string, according to the isEnglish flag set at construction.
 */
package com.obvimex.box.core.controlpanel

internal class PanelTextSelector(private val isEnglish: Boolean) : (String, String) -> String {
    override fun invoke(chinese: String, english: String): String = if (isEnglish) english else chinese
}
