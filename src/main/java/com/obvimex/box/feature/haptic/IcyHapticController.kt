/*
 * Builds haptic command packets through IcyHapticProtocol and writes them to a BLE device's
 * control characteristic. Every builder stamps its packet with the next value of one shared
 * sequence counter, so each build advances the counter whether or not the packet is ever sent.
 * Callers then pass the bytes and a connected BluetoothGatt to writeControlPacket.
 */
package com.obvimex.box.feature.haptic

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Build

class IcyHapticController {
    /**
     * Starts at 0, so the first packet built carries sequence 1.
     */
    private var sequence = 0

    fun buildClick(intensity: Int = 160): ByteArray {
        return IcyHapticProtocol.playPacket(
            sequence = nextSequence(),
            motorMask = IcyHapticProtocol.MOTOR_BOTH,
            waveformId = IcyHapticProtocol.WAVE_CLICK,
            intensity = intensity,
            durationMs = 35
        )
    }

    fun buildLeftImpact(intensity: Int = 210): ByteArray {
        return IcyHapticProtocol.playPacket(
            sequence = nextSequence(),
            motorMask = IcyHapticProtocol.MOTOR_LEFT,
            waveformId = IcyHapticProtocol.WAVE_IMPACT,
            intensity = intensity,
            durationMs = 70
        )
    }

    fun buildRightImpact(intensity: Int = 210): ByteArray {
        return IcyHapticProtocol.playPacket(
            sequence = nextSequence(),
            motorMask = IcyHapticProtocol.MOTOR_RIGHT,
            waveformId = IcyHapticProtocol.WAVE_IMPACT,
            intensity = intensity,
            durationMs = 70
        )
    }

    fun buildPulseTrain(intensity: Int = 180, durationMs: Int = 500): ByteArray {
        return IcyHapticProtocol.playPacket(
            sequence = nextSequence(),
            motorMask = IcyHapticProtocol.MOTOR_BOTH,
            waveformId = IcyHapticProtocol.WAVE_PULSE_TRAIN,
            intensity = intensity,
            durationMs = durationMs
        )
    }

    fun buildStop(): ByteArray {
        return IcyHapticProtocol.stopPacket(nextSequence())
    }

    /**
     * Lint is silenced here, so callers must already hold the Bluetooth connect permission the
     * platform requires for GATT writes.
     */
    @SuppressLint("MissingPermission")
    fun writeControlPacket(gatt: BluetoothGatt, packet: ByteArray): Boolean {
        // Returns false when the service or characteristic is missing, such as before service
        // discovery has run.
        val service = gatt.getService(IcyHapticProtocol.SERVICE_UUID) ?: return false
        val characteristic = service.getCharacteristic(IcyHapticProtocol.CONTROL_UUID) ?: return false
        // The pre-API-33 branch reads the write type from the characteristic itself, so it is set
        // here as well.
        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeCharacteristic(
                characteristic,
                packet,
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            ) == BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            characteristic.value = packet
            @Suppress("DEPRECATION")
            gatt.writeCharacteristic(characteristic)
        }
    }

    // Sequence number wraps within a single byte.
    private fun nextSequence(): Int {
        // For example, 255 + 1 = 256 masks to 0, which keeps the value within 0 to 255.
        sequence = (sequence + 1) and 0xFF
        return sequence
    }
}
