// Stand-in for the "icytouch" BLE haptic block, a separate device that is not part of this build.
// Under Robolectric, install(context) makes it advertise to the shadow LE scanner under its name
// with the icytouch service UUID, and answers a GATT connection like the device: it connects,
// offers the icytouch service (control characteristic taking 10-byte packets written without
// response, status characteristic with notifications via the 0x2902 descriptor), decodes every
// control packet it is sent into `packets`, and, once notifications are on, sends back a UTF-8
// status line for each packet from the main looper, as a real notification would arrive.
package stubs.haptic

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

class IcyTouchDevice(
    val address: String = "C0:1C:70:00:00:01",
    val name: String = "icytouch-A1",
    private val rssi: Int = -52,
) {
    /** One control packet as the device decoded it. */
    data class Packet(
        val sequence: Int,
        val command: Int,
        val motorMask: Int,
        val waveformId: Int,
        val intensity: Int,
        val durationMs: Int,
        val startDelayMs: Int,
        val flags: Int,
    )

    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("7b62f100-2f8a-4a9d-9a6c-8c3f9d8b1000")
        val CONTROL_UUID: UUID = UUID.fromString("7b62f101-2f8a-4a9d-9a6c-8c3f9d8b1000")
        val STATUS_UUID: UUID = UUID.fromString("7b62f102-2f8a-4a9d-9a6c-8c3f9d8b1000")
        private val CLIENT_CONFIG_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        const val COMMAND_PLAY = 0x01
        const val COMMAND_STOP = 0x02
    }

    val packets = mutableListOf<Packet>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun install(context: Context): IcyTouchDevice {
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt -> accept(gatt) }
        val scanRecord = ReflectionHelpers.callStaticMethod<ScanRecord>(
            ScanRecord::class.java,
            "parseFromBytes",
            ClassParameter.from(ByteArray::class.java, advertisement()),
        )
        shadowOf(adapter.bluetoothLeScanner).addScanResult(
            ScanResult(device, scanRecord, rssi, SystemClock.elapsedRealtimeNanos())
        )
        return this
    }

    // Flags, complete 128-bit service UUID list, complete local name.
    private fun advertisement(): ByteArray {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(SERVICE_UUID.leastSignificantBits)
            .putLong(SERVICE_UUID.mostSignificantBits)
            .array()
        val nameBytes = name.toByteArray(Charsets.UTF_8)
        return byteArrayOf(2, 0x01, 0x06) +
            byteArrayOf(17, 0x07) + uuid +
            byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes
    }

    private fun accept(gatt: BluetoothGatt) {
        val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val control = BluetoothGattCharacteristic(
            CONTROL_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        val statusCharacteristic = BluetoothGattCharacteristic(
            STATUS_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ,
        )
        val clientConfig = BluetoothGattDescriptor(
            CLIENT_CONFIG_UUID,
            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
        )
        statusCharacteristic.addDescriptor(clientConfig)
        service.addCharacteristic(control)
        service.addCharacteristic(statusCharacteristic)

        val shadowGatt = shadowOf(gatt)
        shadowGatt.addDiscoverableService(service)
        shadowGatt.allowCharacteristicNotification(statusCharacteristic)
        val app = shadowGatt.gattCallback
        // Sits between the link and the app's callback so the device sees what the app writes.
        shadowGatt.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(gatt, status, newState)

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) =
                app.onServicesDiscovered(gatt, status)

            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
                app.onDescriptorWrite(gatt, descriptor, status)

            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, result: Int) {
                if (characteristic.uuid == CONTROL_UUID) {
                    @Suppress("DEPRECATION")
                    receive(gatt, characteristic.value, app, statusCharacteristic, clientConfig)
                }
                app.onCharacteristicWrite(gatt, characteristic, result)
            }
        })
        // The link comes up after connectGatt returns, as on a phone.
        mainHandler.post { gatt.connect() }
    }

    private fun receive(
        gatt: BluetoothGatt,
        bytes: ByteArray,
        app: BluetoothGattCallback,
        status: BluetoothGattCharacteristic,
        clientConfig: BluetoothGattDescriptor,
    ) {
        if (bytes.size != 10) return
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val packet = Packet(
            sequence = buffer.get().toInt() and 0xFF,
            command = buffer.get().toInt() and 0xFF,
            motorMask = buffer.get().toInt() and 0xFF,
            waveformId = buffer.get().toInt() and 0xFF,
            intensity = buffer.get().toInt() and 0xFF,
            durationMs = buffer.short.toInt() and 0xFFFF,
            startDelayMs = buffer.short.toInt() and 0xFFFF,
            flags = buffer.get().toInt() and 0xFF,
        )
        packets += packet
        val line = when (packet.command) {
            COMMAND_PLAY -> "#${packet.sequence} 播放波形 ${packet.waveformId} · 马达 ${packet.motorMask} · ${packet.durationMs}ms"
            COMMAND_STOP -> "#${packet.sequence} 已停止"
            else -> "#${packet.sequence} 未知指令"
        }
        @Suppress("DEPRECATION")
        val notificationsOn = clientConfig.value?.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == true
        if (notificationsOn) {
            mainHandler.post { app.onCharacteristicChanged(gatt, status, line.toByteArray(Charsets.UTF_8)) }
        }
    }
}
