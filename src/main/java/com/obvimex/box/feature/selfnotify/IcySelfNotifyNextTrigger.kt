package com.obvimex.box.feature.selfnotify

/**
 * 某条提醒的下一次触发时间。
 */
data class IcySelfNotifyNextTrigger(
    val item: IcySelfNotifyItem,
    val triggerAtMillis: Long,
)
