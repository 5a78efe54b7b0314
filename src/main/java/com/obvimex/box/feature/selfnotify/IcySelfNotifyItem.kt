/*
 * Holds one reminder rule and its date math. Every calculation first calls normalized, so
 * out-of-range stored values still give usable results. Weekdays use ISO numbering from
 * DayOfWeek.value, where 1 is Monday and 7 is Sunday. nextTriggerMillis walks forward one day at a
 * time through the window, and isActiveAt tests only the date and weekday, not the time.
 */
package com.obvimex.box.feature.selfnotify

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * 单条自提醒规则：生效日期闭区间内，在指定星期和时间触发本地通知。
 *
 * 日期以 [LocalDate.toEpochDay] 存储。
 */
data class IcySelfNotifyItem(
    val id: String,
    val title: String,
    val content: String,
    val enabled: Boolean = true,
    val startEpochDay: Long,
    val endEpochDay: Long,
    val weekdays: List<Int>,
    val hour: Int,
    val minute: Int,
    val lastTriggeredAtMillis: Long = 0L,
) {

    /**
     * 规整输入，顺手修正开始/结束日期和时间范围。
     */
    fun normalized(): IcySelfNotifyItem {
        // If start is after end, both collapse to end. For example, start 100 and end 90 both
        // become 90, so the window is never empty.
        val safeStart = startEpochDay.coerceAtMost(endEpochDay)
        val safeEnd = endEpochDay.coerceAtLeast(safeStart)
        return copy(
            title = title.ifBlank { "冰云对己通知" },
            content = content.ifBlank { "记得做现在重要的事" },
            startEpochDay = safeStart,
            endEpochDay = safeEnd,
            weekdays = weekdays
                .filter { it in 1..7 }
                .distinct()
                .sorted()
                .ifEmpty { DefaultWeekdays },
            hour = hour.coerceIn(0, 23),
            minute = minute.coerceIn(0, 59),
        )
    }

    /**
     * 计算下一次触发时间；只返回严格晚于当前时间的触发点。
     */
    fun nextTriggerMillis(
        nowMillis: Long = System.currentTimeMillis(),
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): Long? {
        val target = normalized()
        if (!target.enabled) return null

        val now = Instant.ofEpochMilli(nowMillis).atZone(zoneId).toLocalDateTime()
        val today = now.toLocalDate()
        val startDate = LocalDate.ofEpochDay(target.startEpochDay)
        // Past days are never scanned. The loop stops after the end date, so it checks at most end
        // - start + 1 days.
        var date = if (today.isAfter(startDate)) today else startDate
        val endDate = LocalDate.ofEpochDay(target.endEpochDay)
        val weekdaySet = target.weekdays.toSet()

        while (!date.isAfter(endDate)) {
            if (weekdaySet.contains(date.dayOfWeek.value)) {
                val candidate = date.atTime(target.hour, target.minute)
                // The check is strict. If now is exactly 08:00:00 and the rule is 08:00, today is
                // skipped and the next matching day is returned.
                if (candidate.isAfter(now)) {
                    return candidate.atZone(zoneId).toInstant().toEpochMilli()
                }
            }
            date = date.plusDays(1)
        }

        // Returns null once the window has passed or no matching weekday is left before the end
        // date.
        return null
    }

    /**
     * 判断当前时间是否落在日期和星期窗口内。
     */
    fun isActiveAt(
        nowMillis: Long = System.currentTimeMillis(),
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        val target = normalized()
        if (!target.enabled) return false

        val date = Instant.ofEpochMilli(nowMillis).atZone(zoneId).toLocalDate()
        val epochDay = date.toEpochDay()
        return epochDay in target.startEpochDay..target.endEpochDay &&
            target.weekdays.contains(date.dayOfWeek.value)
    }

    /**
     * 生成“开始 至 结束 / 星期 / 时间”形式的展示文本。
     */
    fun getScheduleText(): String {
        // Dates, hour and minute are shown as stored, without normalized. Only the weekdays are
        // filtered, inside formatWeekdays.
        val start = LocalDate.ofEpochDay(startEpochDay)
        val end = LocalDate.ofEpochDay(endEpochDay)
        val days = formatWeekdays(weekdays)
        return "$start 至 $end / $days / %02d:%02d".format(hour, minute)
    }

    companion object {
        val DefaultWeekdays: List<Int> = listOf(1, 2, 3, 4, 5, 6, 7)

        fun formatWeekdays(values: List<Int>): String {
            val normalized = values.filter { it in 1..7 }.distinct().sorted()
            // After filtering, a complete 1..7 set displays as "every day"; any other set is
            // joined by name in Monday-first order.
            if (normalized == DefaultWeekdays) return "每天"
            return normalized.joinToString("、") { day ->
                when (day) {
                    1 -> "周一"
                    2 -> "周二"
                    3 -> "周三"
                    4 -> "周四"
                    5 -> "周五"
                    6 -> "周六"
                    7 -> "周日"
                    else -> ""
                }
            }
        }
    }
}
