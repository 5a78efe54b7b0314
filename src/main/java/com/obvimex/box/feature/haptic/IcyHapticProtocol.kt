/*
 * Builds the fixed 10-byte packets for the control characteristic and holds the name prefix and
 * UUIDs the session uses to find the device. Play and stop packets share one layout: sequence,
 * command, motor mask, waveform, intensity, two little-endian 16-bit fields and a flags byte.
 */
package com.obvimex.box.feature.haptic

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

object IcyHapticProtocol {
    const val DEVICE_NAME_PREFIX = "icytouch"
    val SERVICE_UUID: UUID = UUID.fromString("7b62f100-2f8a-4a9d-9a6c-8c3f9d8b1000")
    val CONTROL_UUID: UUID = UUID.fromString("7b62f101-2f8a-4a9d-9a6c-8c3f9d8b1000")
    val STATUS_UUID: UUID = UUID.fromString("7b62f102-2f8a-4a9d-9a6c-8c3f9d8b1000")

    /**
     * These values go in byte 1 of every packet.
     */
    private const val CMD_PLAY = 0x01
    private const val CMD_STOP = 0x02

    /**
     * The values form a bit mask, and BOTH equals LEFT or RIGHT, because 0x01 | 0x02 = 0x03.
     */
    const val MOTOR_LEFT = 0x01
    const val MOTOR_RIGHT = 0x02
    const val MOTOR_BOTH = 0x03

    const val WAVE_CLICK = 0x01
    const val WAVE_DOUBLE_CLICK = 0x02
    const val WAVE_IMPACT = 0x03
    const val WAVE_RAMP_UP = 0x04
    const val WAVE_RAMP_DOWN = 0x05
    const val WAVE_PULSE_TRAIN = 0x06

    /**
     * Flags are bits that can be combined with OR. For example, immediate plus high priority gives
     * 0x05.
     */
    const val FLAG_IMMEDIATE = 0x01
    const val FLAG_LOOP = 0x02
    const val FLAG_HIGH_PRIORITY = 0x04

    fun playPacket(
        sequence: Int,
        motorMask: Int,
        waveformId: Int,
        intensity: Int,
        durationMs: Int,
        startDelayMs: Int = 0,
        flags: Int = FLAG_IMMEDIATE
    ): ByteArray {
        // Bytes 0 through 4 hold one byte each, bytes 5 and 6 hold the duration, bytes 7 and 8 the
        // delay, and byte 9 the flags. Sequence, mask, waveform and flags keep only their low 8
        // bits, so a sequence of 257 is sent as 1. Intensity and both times are clamped instead:
        // 300 ms becomes 2C 01, and 70000 becomes FF FF.
        return ByteBuffer.allocate(10)
            .order(ByteOrder.LITTLE_ENDIAN)
            .put(sequence.toByte())
            .put(CMD_PLAY.toByte())
            .put(motorMask.toByte())
            .put(waveformId.toByte())
            .put(intensity.coerceIn(0, 255).toByte())
            .putShort(durationMs.coerceIn(0, 0xFFFF).toShort())
            .putShort(startDelayMs.coerceIn(0, 0xFFFF).toShort())
            .put(flags.toByte())
            .array()
    }

    /**
     * Only the sequence, the stop command and the mask are set, and every byte after the mask is
     * zero.
     */
    fun stopPacket(sequence: Int, motorMask: Int = MOTOR_BOTH): ByteArray {
        return ByteBuffer.allocate(10)
            .order(ByteOrder.LITTLE_ENDIAN)
            .put(sequence.toByte())
            .put(CMD_STOP.toByte())
            .put(motorMask.toByte())
            .put(0)
            .put(0)
            .putShort(0)
            .putShort(0)
            .put(0)
            .array()
    }
}
