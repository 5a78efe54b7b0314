package com.obvimex.box.feature.selfnotify

import java.time.LocalDate

/**
 * 内置提醒模板：默认关闭，用户打开或改写后作为普通条目保存；删除后可用“恢复内置”找回。
 */
object IcySelfNotifyBuiltins {
    private const val ID_PREFIX = "builtin_"

    private val builtIns = listOf(
        IcySelfNotifyItem(
            id = "${ID_PREFIX}daily",
            title = "冰云对己通知",
            content = "记得做现在重要的事",
            enabled = false,
            startEpochDay = LocalDate.of(2024, 1, 1).toEpochDay(),
            endEpochDay = LocalDate.of(2099, 12, 31).toEpochDay(),
            weekdays = IcySelfNotifyItem.DefaultWeekdays,
            hour = 9,
            minute = 0,
        ),
    )

    fun items(): List<IcySelfNotifyItem> = builtIns

    fun isBuiltInId(id: String): Boolean = builtIns.any { it.id == id }
}
