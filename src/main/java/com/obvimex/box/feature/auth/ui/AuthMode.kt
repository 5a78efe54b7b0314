/*
 * Defines the three authentication modes, each carrying a screen title and an action button label.
 */
package com.obvimex.box.feature.auth.ui

internal enum class AuthMode(
    val title: String,
    val actionLabel: String
) {
    LOGIN(title = "登录", actionLabel = "登录并继续"),
    REGISTER(title = "注册", actionLabel = "注册并继续"),
    RESET_PASSWORD(title = "重置密码", actionLabel = "提交新密码")
}
