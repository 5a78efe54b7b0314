/*
 * Toggles a weekday number in or out of the selected set.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.MutableState

internal class WeekdayToggle(
    private val selectedWeekdays: MutableState<Set<Int>>,
) : (Int) -> Unit {
    override fun invoke(weekday: Int) {
        // A new set is assigned instead of changing the old one, so Compose sees the update. For
        // example, toggling 3 turns {1,3} into {1}.
        selectedWeekdays.value = if (selectedWeekdays.value.contains(weekday)) {
            selectedWeekdays.value - weekday
        } else {
            selectedWeekdays.value + weekday
        }
    }
}
