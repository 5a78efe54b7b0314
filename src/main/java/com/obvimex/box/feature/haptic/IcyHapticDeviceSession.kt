/*
 * Keeps a single Bluetooth LE connection to an icytouch haptic device and publishes scan results,
 * connection progress and command outcomes as one immutable state value. The usual order is
 * startScan, which fills the device list from scan callbacks, then connect with a chosen address,
 * then the send methods. Sends are accepted only after service discovery has found the control
 * characteristic. The public methods and the GATT callback share the gatt handle and the
 * controlReady flag, and closeGatt resets both. Every update copies the current IcyHapticState, so
 * fields that are not named keep their previous values.
 */
package com.obvimex.box.feature.haptic

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import android.Manifest

import androidx.core.content.ContextCompat

import com.obvimex.box.core.common.SharedPreferencesManager

import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object IcyHapticDeviceSession {
    /**
     * Every update replaces the whole value through copy(), so a change to one field never clears
     * the others, such as lastCommand or devices.
     */
    private val mutableState = MutableStateFlow(IcyHapticState())
    val state: StateFlow<IcyHapticState> = mutableState.asStateFlow()

    /**
     * Null until the first initialize call. While it is null, both permission checks return false.
     */
    private var appContext: Context? = null
    private var bluetoothManager: BluetoothManager? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var gatt: BluetoothGatt? = null
    /**
     * Set to true only by a successful discovery that found the control characteristic. It is
     * cleared on connect, on disconnect and in closeGatt, and write refuses to send while it is
     * false.
     */
    private var controlReady = false
    private val hapticController = IcyHapticController()

    fun initialize(context: Context) {
        // Later calls do nothing, so the first context passed in is the one kept. connect and
        // every send method call this again.
        if (appContext != null) return
        appContext = context.applicationContext
        // The as? cast gives null if the service is missing. The adapter is then null, and
        // startScan reports Bluetooth as unavailable.
        bluetoothManager = appContext?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        bluetoothAdapter = bluetoothManager?.adapter
    }

    @SuppressLint("MissingPermission")
    fun startScan(context: Context) {
        initialize(context)
        if (!hasScanPermission()) {
            mutableState.value = mutableState.value.copy(statusText = "缺少蓝牙扫描权限")
            return
        }
        val scanner = bluetoothAdapter?.bluetoothLeScanner
        if (scanner == null) {
            mutableState.value = mutableState.value.copy(statusText = "蓝牙不可用")
            return
        }

        // The list is cleared so that it holds only devices reported by this scan.
        mutableState.value = mutableState.value.copy(
            isScanning = true,
            statusText = "正在扫描",
            devices = emptyList()
        )

        // Only advertisers of the icytouch service reach the callback, and the callback then also
        // checks the name prefix.
        val filter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(IcyHapticProtocol.SERVICE_UUID))
            .build()
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        // The scan has no timeout here and runs until stopScan is called, either directly or
        // through connect.
        scanner.startScan(listOf(filter), settings, scanCallback)
    }

    @SuppressLint("MissingPermission")
    fun stopScan() {
        // Without the permission the scanner call is skipped, but isScanning is still cleared.
        if (hasScanPermission()) {
            bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
        }
        mutableState.value = mutableState.value.copy(isScanning = false)
    }

    @SuppressLint("MissingPermission")
    fun connect(context: Context, address: String) {
        initialize(context)
        if (!hasConnectPermission()) {
            mutableState.value = mutableState.value.copy(statusText = "缺少蓝牙连接权限")
            return
        }
        // Only one gatt is tracked, so scanning stops and any earlier connection is closed before
        // its field is overwritten.
        stopScan()
        closeGatt()

        // A malformed address makes getRemoteDevice throw. runCatching turns that into null, and a
        // missing adapter also gives null.
        val device = runCatching { bluetoothAdapter?.getRemoteDevice(address) }.getOrNull()
        if (device == null) {
            mutableState.value = mutableState.value.copy(statusText = "设备地址无效")
            return
        }
        // The address is saved before the outcome is known, so an attempt that later fails is
        // still remembered.
        SharedPreferencesManager.getInstance(context).setHapticLastDeviceAddress(address)
        mutableState.value = mutableState.value.copy(
            isConnecting = true,
            connectedName = device.name ?: IcyHapticProtocol.DEVICE_NAME_PREFIX,
            connectedAddress = address,
            statusText = "正在连接"
        )
        // With autoConnect set to false, a single direct attempt is made and its result arrives in
        // gattCallback. The handle is stored at once, so disconnect can close an attempt that is
        // still pending.
        gatt = device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    fun sendClick(context: Context): Boolean {
        initialize(context)
        return write(
            label = "点击",
            packet = hapticController.buildClick()
        )
    }

    fun sendLeftImpact(context: Context): Boolean {
        initialize(context)
        return write(
            label = "左冲击",
            packet = hapticController.buildLeftImpact()
        )
    }

    fun sendRightImpact(context: Context): Boolean {
        initialize(context)
        return write(
            label = "右冲击",
            packet = hapticController.buildRightImpact()
        )
    }

    fun sendPulseTrain(context: Context): Boolean {
        initialize(context)
        return write(
            label = "连发",
            packet = hapticController.buildPulseTrain()
        )
    }

    fun sendStop(context: Context): Boolean {
        initialize(context)
        return write(
            label = "停止",
            packet = hapticController.buildStop()
        )
    }

    @SuppressLint("MissingPermission")
    fun disconnect() {
        gatt?.disconnect()
        closeGatt()
        mutableState.value = mutableState.value.copy(
            isConnected = false,
            isConnecting = false,
            statusText = "未连接"
        )
    }

    /**
     * Only scanning is stopped, and any connection stays open.
     */
    fun releaseScanOnly() {
        stopScan()
    }

    private val scanCallback = object : ScanCallback() {
        @SuppressLint("MissingPermission")
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device ?: return
            // The advertised name is preferred over the cached device name, and results with
            // neither name are dropped.
            val name = result.scanRecord?.deviceName ?: device.name ?: return
            if (!name.startsWith(IcyHapticProtocol.DEVICE_NAME_PREFIX, ignoreCase = true)) return

            val next = IcyHapticDevice(
                name = name,
                address = device.address,
                rssi = result.rssi
            )
            // Entries are keyed by address, so a repeat report replaces the old entry and the list
            // is re-sorted strongest first. For example, entries at -60 and -75, followed by a new
            // report of the -75 device at -50, become [-50, -60].
            val merged = mutableState.value.devices
                .filterNot { it.address == next.address }
                .plus(next)
                .sortedByDescending { it.rssi }
            mutableState.value = mutableState.value.copy(devices = merged)
        }

        override fun onScanFailed(errorCode: Int) {
            mutableState.value = mutableState.value.copy(
                isScanning = false,
                statusText = "扫描失败：$errorCode"
            )
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // The field is refreshed from the callback's own handle, which is the handle
                    // that later calls will use.
                    this@IcyHapticDeviceSession.gatt = gatt
                    controlReady = false
                    mutableState.value = mutableState.value.copy(
                        isScanning = false,
                        isConnecting = false,
                        isConnected = true,
                        statusText = "已连接，正在发现服务"
                    )
                    // Without the permission, discovery is never started and the status text stays
                    // at the discovering message.
                    if (hasConnectPermission()) {
                        gatt.discoverServices()
                    }
                }
                // Connection states other than connected and disconnected are ignored. A failed
                // connect attempt also arrives here, because the status argument is not checked.
                BluetoothProfile.STATE_DISCONNECTED -> {
                    controlReady = false
                    mutableState.value = mutableState.value.copy(
                        isConnecting = false,
                        isConnected = false,
                        statusText = "已断开"
                    )
                    // Closing clears gatt, so later sends are rejected until a new connect
                    // succeeds.
                    closeGatt()
                }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val service = gatt.getService(IcyHapticProtocol.SERVICE_UUID)
            val control = service?.getCharacteristic(IcyHapticProtocol.CONTROL_UUID)
            val statusCharacteristic = service?.getCharacteristic(IcyHapticProtocol.STATUS_UUID)
            // Readiness needs both a successful discovery and the control characteristic. The
            // status characteristic is optional and affects only notifications.
            controlReady = status == BluetoothGatt.GATT_SUCCESS && control != null
            // setCharacteristicNotification enables delivery only on the phone side. The
            // descriptor write that follows asks the device to send notifications.
            if (statusCharacteristic != null && hasConnectPermission()) {
                gatt.setCharacteristicNotification(statusCharacteristic, true)
                enableStatusNotifications(gatt, statusCharacteristic)
            }
            mutableState.value = mutableState.value.copy(
                statusText = if (controlReady) "设备就绪" else "未发现 icytouch 服务"
            )
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            handleStatus(characteristic, value)
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) {
            // A null cached value means the notification is skipped.
            @Suppress("DEPRECATION")
            handleStatus(characteristic, characteristic.value ?: return)
        }
    }

    @SuppressLint("MissingPermission")
    private fun write(label: String, packet: ByteArray): Boolean {
        val currentGatt = gatt
        // Even a rejected command is recorded in lastCommand, so the UI shows which command did
        // not go out.
        if (currentGatt == null || !controlReady) {
            mutableState.value = mutableState.value.copy(
                statusText = "设备未就绪",
                lastCommand = label
            )
            return false
        }
        // ok is whatever the controller reports for this write, and it becomes both the status
        // text and the return value.
        val ok = hapticController.writeControlPacket(currentGatt, packet)
        mutableState.value = mutableState.value.copy(
            statusText = if (ok) "已发送震感指令：$label" else "发送失败",
            lastCommand = label
        )
        return ok
    }

    @SuppressLint("MissingPermission")
    private fun closeGatt() {
        gatt?.close()
        gatt = null
        controlReady = false
    }

    private fun handleStatus(
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        // Notifications from any other characteristic are ignored.
        if (characteristic.uuid != IcyHapticProtocol.STATUS_UUID) return
        // The payload is decoded as UTF-8 and shown verbatim, replacing the current status text.
        val text = value.toString(Charsets.UTF_8)
        mutableState.value = mutableState.value.copy(statusText = text)
    }

    @SuppressLint("MissingPermission")
    private fun enableStatusNotifications(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic
    ) {
        // If the device lacks the descriptor, notifications are never enabled on the device side.
        val descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID) ?: return
        // From API 33 the value is passed directly. On older versions it has to be set on the
        // descriptor before the write.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        } else {
            @Suppress("DEPRECATION")
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            @Suppress("DEPRECATION")
            gatt.writeDescriptor(descriptor)
        }
    }

    private fun hasScanPermission(): Boolean {
        val context = appContext ?: return false
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) ==
                PackageManager.PERMISSION_GRANTED
    }

    private fun hasConnectPermission(): Boolean {
        val context = appContext ?: return false
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED
    }

    // Client characteristic configuration descriptor, used to enable notifications
    private val CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
}
