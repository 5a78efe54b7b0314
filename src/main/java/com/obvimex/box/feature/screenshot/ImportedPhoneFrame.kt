package com.obvimex.box.feature.screenshot

/** 导入的手机边框模板及其对应的绝对路径。 */
internal data class ImportedPhoneFrame(
    val template: PhoneFrameTemplate,
    val absolutePath: String
)
