/*
 * Declares the app's colors as top-level Color values with no logic: a light set and a dark set of
 * named roles, each base color paired with an "On" color, followed by general named colors. The
 * light set puts white On colors over primary, secondary, tertiary and error, and black ones over
 * background and surface. The dark set reverses this pattern.
 */
package com.obvimex.box.core.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 应用主要颜色定义
 */

// 浅色主题颜色
val PrimaryLight = Color(0xFF1976D2)
val SecondaryLight = Color(0xFF388E3C)
val TertiaryLight = Color(0xFF7B1FA2)
val BackgroundLight = Color(0xFFF5F5F5)
val SurfaceLight = Color(0xFFFFFFFF)
val ErrorLight = Color(0xFFD32F2F)

val OnPrimaryLight = Color(0xFFFFFFFF)
val OnSecondaryLight = Color(0xFFFFFFFF)
val OnTertiaryLight = Color(0xFFFFFFFF)
val OnBackgroundLight = Color(0xFF000000)
val OnSurfaceLight = Color(0xFF000000)
val OnErrorLight = Color(0xFFFFFFFF)

// 深色主题颜色
val PrimaryDark = Color(0xFF90CAF9)
val SecondaryDark = Color(0xFF81C784)
val TertiaryDark = Color(0xFFBA68C8)
/**
 * Background is 0x12 per channel and surface is 0x1E, so surface sits slightly lighter than
 * background in the dark set.
 */
val BackgroundDark = Color(0xFF121212)
val SurfaceDark = Color(0xFF1E1E1E)
val ErrorDark = Color(0xFFEF5350)

val OnPrimaryDark = Color(0xFF000000)
val OnSecondaryDark = Color(0xFF000000)
val OnTertiaryDark = Color(0xFF000000)
val OnBackgroundDark = Color(0xFFFFFFFF)
val OnSurfaceDark = Color(0xFFFFFFFF)
val OnErrorDark = Color(0xFF000000)

// 通用颜色
val Transparent = Color.Transparent
val Black = Color.Black
val White = Color.White
val Gray = Color.Gray
val LightGray = Color.LightGray
val DarkGray = Color.DarkGray

val Red = Color.Red
val Green = Color.Green
val Blue = Color.Blue
val Yellow = Color.Yellow
/**
 * Every literal from here on starts with alpha FF, so each color is fully opaque.
 */
val Orange = Color(0xFFFF9800)
val Purple = Color(0xFF9C27B0)
val Pink = Color(0xFFE91E63)
val Teal = Color(0xFF009688)
val Cyan = Color(0xFF00BCD4)
val Amber = Color(0xFFFFC107)
val Lime = Color(0xFF8BC34A)
val Indigo = Color(0xFF3F51B5)
val DeepPurple = Color(0xFF673AB7)
val DeepOrange = Color(0xFFFF5722)
val Brown = Color(0xFF795548)
val BlueGray = Color(0xFF607D8B)
