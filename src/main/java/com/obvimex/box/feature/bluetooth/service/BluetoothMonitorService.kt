/*
 * Runs as a foreground service that watches for Bluetooth connections and shows an overlay card
 * when a connected device matches a stored popup entry. Two sources feed one path: a broadcast
 * receiver for adapter, ACL and profile connection-state intents, and an AudioDeviceCallback for
 * newly added Bluetooth audio devices. Both check the feature preference and the connect and
 * overlay permissions, then call showPopupForDevice, which looks up a match in the repository and
 * suppresses repeats by device key before handing the match to the overlay controller. onCreate
 * builds the collaborators, onStartCommand goes foreground and registers both sources once, and
 * onDestroy unregisters them, cancels background work and tears down the overlay.
 */
package com.obvimex.box.feature.bluetooth.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.obvimex.box.MainActivity
import com.obvimex.box.R
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.common.registerReceiverNotExported
import com.obvimex.box.core.permission.PermissionUtils
import com.obvimex.box.core.telemetry.UsageLogCollectionCoordinator
import com.obvimex.box.feature.bluetooth.data.local.BluetoothPopupLocalDataSource
import com.obvimex.box.feature.bluetooth.data.repository.BluetoothPopupRepository
import com.obvimex.box.feature.wallpaper.service.WallpaperPopupOverlayController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The receiver checks the connect permission at runtime before it reads any device field, and
 * those reads sit inside runCatching.
 */
@SuppressLint("MissingPermission")
class BluetoothMonitorService : Service() {

    private lateinit var preferencesManager: SharedPreferencesManager
    private lateinit var popupRepository: BluetoothPopupRepository
    private lateinit var audioManager: AudioManager
    private lateinit var overlayController: WallpaperPopupOverlayController
    private lateinit var usageLogCollectionCoordinator: UsageLogCollectionCoordinator

    /**
     * SupervisorJob keeps one failed child from cancelling the scope; onDestroy cancels the scope,
     * which also stops a sync that is still running.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * onStartCommand can run several times for one instance, so these flags keep each registration
     * and the foreground start to a single call.
     */
    private var receiverRegistered = false
    private var audioCallbackRegistered = false
    /**
     * Holds the ids of audio devices already present at registration; each id is removed the first
     * time the callback reports it, so that device never triggers a popup.
     */
    private val initialAudioDeviceIds = mutableSetOf<Int>()
    private var foregroundStarted = false

    /**
     * Debounce state shared by the receiver and the audio callback; only the most recent key is
     * kept, so alternating between two devices shows each one every time.
     */
    private var lastPopupDeviceKey: String? = null
    private var lastPopupAtMillis: Long = 0L

    private val connectionReceiver = object : BroadcastReceiver() {
        // Checks run in order: preference, connect permission, overlay permission, then the
        // intent's action, device extra and state; any failing check drops the broadcast silently.
        override fun onReceive(context: Context, intent: Intent) {
            if (!preferencesManager.isBluetoothPopupEnabled()) return
            if (!PermissionUtils.hasBluetoothConnectPermission(context)) {
                Log.d(TAG, "Skip bluetooth popup because BLUETOOTH_CONNECT is missing")
                return
            }
            if (!PermissionUtils.canDrawOverlays(context)) {
                Log.d(TAG, "Skip bluetooth popup because overlay permission is missing")
                return
            }
            val action = intent.action ?: return
            val device = extractBluetoothDevice(intent) ?: return
            // Drops disconnect and disconnecting states so only connecting or connected signals
            // reach the popup.
            if (!isEarlyConnectionSignal(action, intent)) return

            // Any exception from reading the address becomes null, and showPopupForDevice then
            // keys the device by name instead.
            val address = runCatching { device.address }.getOrNull()
            val name = safeDeviceDisplayName(device)
            Log.d(TAG, "Bluetooth signal $action, address=${address.orEmpty()}, name=${name.orEmpty()}")
            showPopupForDevice(address = address, name = name)
        }
    }

    private val audioDeviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            if (!preferencesManager.isBluetoothPopupEnabled()) return
            if (!PermissionUtils.hasBluetoothConnectPermission(this@BluetoothMonitorService)) return
            if (!PermissionUtils.canDrawOverlays(this@BluetoothMonitorService)) return

            // remove runs first for every device, and returns true when the id was in the
            // snapshot. Example: ids {1, 2} were recorded; the callback reports 1 and 2, both are
            // removed and skipped; a later device with id 7 is not in the set, so its type is
            // checked and it may show a popup.
            addedDevices
                .filter { !initialAudioDeviceIds.remove(it.id) && isBluetoothAudioDevice(it) }
                .forEach { device ->
                    showPopupForDevice(
                        address = device.address.ifBlank { null },
                        name = device.productName?.toString()
                    )
                }
        }
    }

    override fun onCreate() {
        super.onCreate()
        preferencesManager = SharedPreferencesManager(this)
        popupRepository = BluetoothPopupRepository(
            localDataSource = BluetoothPopupLocalDataSource(this)
        )
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        overlayController = WallpaperPopupOverlayController(this)
        usageLogCollectionCoordinator = UsageLogCollectionCoordinator(this)
        createNotificationChannel()
    }

    /**
     * When the feature is off, the service stops itself and START_NOT_STICKY keeps the system from
     * recreating it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!preferencesManager.isBluetoothPopupEnabled()) {
            stopSelf()
            return START_NOT_STICKY
        }

        ensureForegroundStarted()
        registerReceiverIfNeeded()
        registerAudioCallbackIfNeeded()
        // The sync runs on the IO dispatcher; a failure is logged and does not reach the service.
        serviceScope.launch {
            runCatching { usageLogCollectionCoordinator.syncInBackground() }
                .onFailure { throwable ->
                    Log.w(TAG, "Background usage log collection sync failed", throwable)
                }
        }
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not read, so a null intent on restart is harmless.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        unregisterReceiverIfNeeded()
        unregisterAudioCallbackIfNeeded()
        serviceScope.cancel()
        overlayController.destroy()
        super.onDestroy()
    }

    private fun registerReceiverIfNeeded() {
        if (receiverRegistered) return

        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            PROFILE_CONNECTION_ACTIONS.forEach(::addAction)
        }
        registerReceiverNotExported(connectionReceiver, filter)
        receiverRegistered = true
    }

    private fun unregisterReceiverIfNeeded() {
        if (!receiverRegistered) return
        // Any exception from unregistering is discarded, and the flag is reset either way so a
        // later register can run.
        runCatching {
            unregisterReceiver(connectionReceiver)
        }
        receiverRegistered = false
    }

    private fun registerAudioCallbackIfNeeded() {
        if (audioCallbackRegistered) return
        // Registration reports devices that are already present; those are skipped once.
        initialAudioDeviceIds.clear()
        audioManager.getDevices(AudioManager.GET_DEVICES_ALL).mapTo(initialAudioDeviceIds) { it.id }
        // With a null handler, callbacks run on the main looper.
        audioManager.registerAudioDeviceCallback(audioDeviceCallback, null)
        audioCallbackRegistered = true
    }

    private fun unregisterAudioCallbackIfNeeded() {
        if (!audioCallbackRegistered) return
        runCatching {
            audioManager.unregisterAudioDeviceCallback(audioDeviceCallback)
        }
        audioCallbackRegistered = false
    }

    /**
     * Returns true for a connecting state as well as a connected one. A missing state extra
     * defaults to disconnected and so returns false. Example: an A2DP intent with EXTRA_STATE
     * equal to STATE_CONNECTING returns true.
     */
    private fun isEarlyConnectionSignal(action: String, intent: Intent): Boolean {
        if (action == BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED) {
            val state = intent.getIntExtra(
                BluetoothAdapter.EXTRA_CONNECTION_STATE,
                BluetoothAdapter.STATE_DISCONNECTED
            )
            return state == BluetoothAdapter.STATE_CONNECTING ||
                state == BluetoothAdapter.STATE_CONNECTED
        }

        // An ACL connection broadcast has no state extra, so the action alone counts.
        if (action == BluetoothDevice.ACTION_ACL_CONNECTED) {
            return true
        }

        // All profile actions in the list carry their state in BluetoothProfile.EXTRA_STATE.
        if (action in PROFILE_CONNECTION_ACTIONS) {
            val state = intent.getIntExtra(
                BluetoothProfile.EXTRA_STATE,
                BluetoothProfile.STATE_DISCONNECTED
            )
            return state == BluetoothProfile.STATE_CONNECTING ||
                state == BluetoothProfile.STATE_CONNECTED
        }

        return false
    }

    /**
     * Only these types count as Bluetooth audio; wired and built-in outputs return false.
     */
    private fun isBluetoothAudioDevice(deviceInfo: AudioDeviceInfo): Boolean {
        return when (deviceInfo.type) {
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_HEARING_AID,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_BLE_SPEAKER -> true

            else -> false
        }
    }

    /**
     * The repository match is checked before the debounce, so unmatched devices never update the
     * debounce state. The key is the trimmed, uppercased address, otherwise the trimmed,
     * lowercased name; with neither, nothing is shown. Example: key "AA:BB" shown at t=1000; again
     * at t=2000 is skipped (1000 < 1500); at t=2600 it shows again.
     */
    private fun showPopupForDevice(address: String?, name: String?) {
        val match = popupRepository.findMatch(deviceAddress = address, deviceName = name) ?: return
        val deviceKey = address?.trim()?.uppercase() ?: name?.trim()?.lowercase() ?: return
        val now = System.currentTimeMillis()
        // Several broadcasts arrive for one connection; show the same device only once per window.
        if (deviceKey == lastPopupDeviceKey && now - lastPopupAtMillis < POPUP_DEBOUNCE_MS) {
            return
        }
        lastPopupDeviceKey = deviceKey
        lastPopupAtMillis = now

        overlayController.show(
            title = match.title,
            imageUri = match.customImageUri,
            wallpaperUri = match.wallpaperUri,
            placeholderResId = R.drawable.ic_bluetooth_popup_placeholder
        )
    }

    /**
     * Prefers the alias over the raw name; any exception from either read yields null.
     */
    @Suppress("DEPRECATION")
    private fun safeDeviceDisplayName(device: BluetoothDevice): String? {
        return runCatching { device.alias ?: device.name }.getOrNull()
    }

    /**
     * A service launched through startForegroundService must call startForeground soon after it
     * starts, so onStartCommand calls this first.
     */
    private fun ensureForegroundStarted() {
        if (foregroundStarted) return
        startForeground(NOTIFICATION_ID, createNotification())
        foregroundStarted = true
    }

    /**
     * IMPORTANCE_LOW makes the channel's notifications silent; creating a channel that already
     * exists with the same id does not add a second one.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "蓝牙弹窗服务",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "监听已连接蓝牙设备，并在连接时显示弹窗卡片"
        }
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    private fun createNotification(): Notification {
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions; tapping the
        // notification opens MainActivity.
        val intent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("icyliveX")
            .setContentText("蓝牙弹窗服务运行中，等待已配对设备连接")
            .setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setContentIntent(intent)
            .build()
    }

    /**
     * Android 13 and later use the typed getter; older versions use the untyped one plus a safe
     * cast, so a wrong extra type gives null.
     */
    @SuppressLint("InlinedApi")
    private fun extractBluetoothDevice(intent: Intent): BluetoothDevice? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(
                BluetoothDevice.EXTRA_DEVICE,
                BluetoothDevice::class.java
            )
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE) as? BluetoothDevice
        }
    }

    companion object {
        private const val TAG = "BluetoothMonitorService"
        private const val CHANNEL_ID = "bluetooth_popup_service"
        private const val NOTIFICATION_ID = 1003
        private const val POPUP_DEBOUNCE_MS = 1_500L
        /**
         * Raw action strings for profile connection broadcasts; the same list feeds both the
         * intent filter and isEarlyConnectionSignal.
         */
        private val PROFILE_CONNECTION_ACTIONS = listOf(
            "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED",
            "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED",
            "android.bluetooth.hearingaid.profile.action.CONNECTION_STATE_CHANGED",
            "android.bluetooth.action.LE_AUDIO_CONNECTION_STATE_CHANGED",
            "android.bluetooth.hiddevice.profile.action.CONNECTION_STATE_CHANGED",
            "android.bluetooth.action.CSIS_CONNECTION_STATE_CHANGED"
        )

        /**
         * Catches any exception from starting the service and reports false instead of throwing to
         * the caller.
         */
        fun start(context: Context): Boolean {
            return try {
                val intent = Intent(context, BluetoothMonitorService::class.java)
                ContextCompat.startForegroundService(context, intent)
                true
            } catch (error: Exception) {
                Log.e(TAG, "Unable to start bluetooth monitor service", error)
                false
            }
        }

        fun stop(context: Context) {
            // The onDestroy cleanup runs when the system stops the service.
            context.stopService(Intent(context, BluetoothMonitorService::class.java))
        }
    }
}
