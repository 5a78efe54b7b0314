package com.obvimex.box.feature.adblock

/**
 * DNS 请求按应用汇总：key 是包名或应用名（都缺时为 "unknown"），label 取最近一条记录的应用名。
 */
data class IcyAdBlockAppRequestSummary(
    val key: String,
    val label: String,
    val packageName: String?,
    val requestCount: Int,
    val blockedCount: Int,
    val latestAtMillis: Long,
)
