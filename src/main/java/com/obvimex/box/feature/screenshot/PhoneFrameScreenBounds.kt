package com.obvimex.box.feature.screenshot

/**
 * 手机框图片中透明屏幕区域的位置（像素）。right / bottom 为不含端点的边界：
 * left 10、width 10 时 right 为 20。
 */
data class PhoneFrameScreenBounds(
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int
) {
    val right: Int
        get() = left + width

    val bottom: Int
        get() = top + height
}
