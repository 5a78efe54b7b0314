/*
 * Draws a family header card in a lazy list that shows how many of the family's slots have a
 * video, out of the total.
 */
package com.obvimex.box.feature.weather.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.obvimex.box.feature.weather.data.model.WeatherFamily
import com.obvimex.box.feature.weather.data.model.WeatherVideoSlot

internal class WeatherFamilyItem(
    private val family: WeatherFamily,
    private val familySlots: List<WeatherVideoSlot>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        WeatherFamilySectionCard(
            family = family,
            configuredCount = familySlots.count { it.exists },
            totalCount = familySlots.size,
        )
    }
}
