/*
 * Builds a user-facing message saying whether the device can encode AVC (H.264) video at a
 * preset's width, height and frame rate. The check scans the regular codec list, skips alias
 * entries and stops at the first encoder that accepts the preset.
 */
package com.obvimex.box.feature.livephoto

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat

object LivePhotoCapabilityChecker {
    fun encoderSupportSummary(preset: LivePhotoPreset): String {
        return if (canEncodeAvc(preset.width, preset.height, preset.frameRate)) {
            "设备编码器支持 ${preset.label}"
        } else {
            "设备编码器未明确支持 ${preset.label}，会尝试输出并由系统转码链路自动处理"
        }
    }

    private fun canEncodeAvc(width: Int, height: Int, frameRate: Int): Boolean {
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
        return MediaCodecList(MediaCodecList.REGULAR_CODECS)
            .codecInfos
            .asSequence()
            .filter { it.isEncoder && !isAlias(it) }
            .any { codecInfo ->
                runCatching {
                    // This throws for encoders without AVC support, and runCatching turns that
                    // into false so the scan moves on.
                    val capabilities = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
                    val videoCapabilities = capabilities.videoCapabilities
                    val sizeAndRateSupported = videoCapabilities?.areSizeAndRateSupported(
                        width,
                        height,
                        frameRate.toDouble()
                    ) == true
                    // Either test is enough. A null videoCapabilities fails only the size-and-rate
                    // test.
                    sizeAndRateSupported || capabilities.isFormatSupported(format)
                }.getOrDefault(false)
            }
    }

    private fun isAlias(codecInfo: MediaCodecInfo): Boolean {
        return codecInfo.isAlias
    }

}
