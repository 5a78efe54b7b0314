/*
 * Binds to an external control panel service through an Android Messenger and sends panel
 * register, sync, removal and capability requests as Bundles. bind() starts the connection, and
 * the ServiceConnection callbacks set serviceMessenger, which send() needs; a request made before
 * onServiceConnected returns false. Each request method builds its own data and hands it to
 * send(), which adds the shared fields, checks the parcel size and posts a Message whose replyTo
 * is clientMessenger. Replies and local failures both reach onResult on the main thread as
 * ControlPanelResult. Every loss of connection ends in handleDisconnected, which clears the
 * messenger, may release the binding under connectionLock, and posts onDisconnected.
 */
package com.obvimex.box.api

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Parcel
import android.os.SystemClock
import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlPanel
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

/**
 * Messenger-based client for the ICYLiveX control panel API.
 *
 * Results from the service and local failures are delivered to [onResult] on the main thread.
 */
class IcyControlPanelClient(
    context: Context,
    private val onResult: (ControlPanelResult) -> Unit = {},
    private val onConnected: () -> Unit = {},
    private val onDisconnected: () -> Unit = {}
) {
    // Holds one service reply or one local failure. Local failures keep data as Bundle.EMPTY, so
    // interactionId reads 0 and roundTripLatencyMs reads null for them. For example, a request
    // stamped at uptime 10000 and read at 10250 gives a latency of 250 ms.
    data class ControlPanelResult(
        val messageWhat: Int,
        val requestId: Long = 0L,
        val code: Int,
        val message: String,
        val data: Bundle = Bundle.EMPTY
    ) {
        /** Interaction id carried in the result data, or 0 if absent. */
        val interactionId: Long
            get() = data.getLong("interaction_id", 0L)

        /** Local uptime clock is valid only for round trips within this app process. */
        val roundTripLatencyMs: Long?
            get() = data.getLong("client_uptime_ms", 0L)
                .takeIf { it > 0L }
                ?.let { (SystemClock.uptimeMillis() - it).coerceAtLeast(0L) }
    }

    // Binding and unbinding both go through this one application context, so the same connection
    // object is always released on the context that bound it.
    private val appContext = context.applicationContext
    // Guards the changes to bound, so that exactly one of bind, unbind and handleDisconnected sees
    // true and calls unbindService.
    private val connectionLock = Any()
    // Written by the main-thread connection callbacks and read by send() from any thread; null
    // means no usable service.
    @Volatile
    private var serviceMessenger: Messenger? = null

    // True once bindService has accepted the request, even while the service is not yet connected.
    @Volatile
    private var bound = false
    // Seeded from the wall clock when the client is built and then incremented, so a seed of S
    // gives S+1 as the first id.
    private val requestIds = AtomicLong(System.currentTimeMillis())
    private val revisions = AtomicLong(System.currentTimeMillis())
    private val mainHandler = Handler(Looper.getMainLooper())

    // Runs on the main looper. msg.data is copied because the Looper recycles the Message after
    // handleMessage. A missing result_code reads as 0 and a missing message reads as an empty
    // string.
    private val clientMessenger = Messenger(object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            onResult(
                ControlPanelResult(
                    messageWhat = msg.what,
                    requestId = msg.data.getLong("request_id", 0L),
                    code = msg.data.getInt("result_code"),
                    message = msg.data.getString("result_message").orEmpty(),
                    data = Bundle(msg.data)
                )
            )
        }
    })

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // A null binder cannot carry requests, so the binding is released straight away.
            serviceMessenger = service?.let(::Messenger)
            if (serviceMessenger != null) {
                onConnected()
            } else {
                handleDisconnected(releaseBinding = true)
            }
        }

        // The system keeps the binding after this callback and can reconnect later, so only the
        // messenger is cleared.
        override fun onServiceDisconnected(name: ComponentName?) {
            handleDisconnected()
        }

        // A dead binding never reconnects, so it is released.
        override fun onBindingDied(name: ComponentName?) {
            handleDisconnected(releaseBinding = true)
        }

        // The service returned no binder from onBind, so the binding is released.
        override fun onNullBinding(name: ComponentName?) {
            handleDisconnected(releaseBinding = true)
        }
    }

    /** Indicates whether the requested ICYLiveX service is currently available. */
    fun isConnected(): Boolean = serviceMessenger != null

    fun isBound(): Boolean = bound


    /** Returns the next request id. */
    fun nextRequestId(): Long = requestIds.incrementAndGet()

    /** Returns a monotonically increasing revision representative of wall-clock time. */
    fun nextRevision(): Long {
        // The result is at least the current millisecond and strictly above the last revision. If
        // the previous value is 5000 and the clock reads 4990, the result is 5001; if the clock
        // reads 6000, it is 6000. The loop retries when another thread changed the value first.
        while (true) {
            val previous = revisions.get()
            val next = max(previous + 1L, System.currentTimeMillis())
            if (revisions.compareAndSet(previous, next)) return next
        }
    }

    /** Binds to the ICYLiveX control panel API service. */
    fun bind(): Boolean {
        synchronized(connectionLock) {
            // Repeated calls do nothing while bound is true.
            if (bound) return true
            val intent = Intent("com.obvimex.icylivex.action.BIND_CONTROL_PANEL_API").apply {
                setPackage(ICYLIVEX_PACKAGE_NAME)
            }
            // bindService can throw, for example a SecurityException; a throw counts as a failed
            // bind.
            bound = runCatching { appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE) }
                .getOrDefault(false)
            return bound
        }
    }

    /** Releases the service binding and clears the local request endpoint. */
    fun unbind() {
        // The flag is cleared under the lock, but unbindService runs outside it and only when this
        // caller saw true.
        val wasBound = synchronized(connectionLock) {
            val previous = bound
            bound = false
            previous
        }
        if (wasBound) {
            runCatching { appContext.unbindService(connection) }
        }
        // This path does not post onDisconnected.
        serviceMessenger = null
    }

    // Passes every argument unchanged to registerOrUpdatePanelBundle.
    fun registerOrUpdatePanel(
        panel: ThirdPartyControlPanel,
        revision: Long = nextRevision(),
        requestId: Long = nextRequestId(),
        requestFlags: Int = 0,
        interactionId: Long = 0L
    ): Boolean {
        return registerOrUpdatePanelBundle(
            panel = panel,
            revision = revision,
            requestId = requestId,
            requestFlags = requestFlags,
            interactionId = interactionId
        )
    }

    /** Sends a typed panel bundle to the service. */
    fun registerOrUpdatePanelBundle(
        panel: ThirdPartyControlPanel,
        revision: Long = nextRevision(),
        requestId: Long = nextRequestId(),
        requestFlags: Int = 0,
        interactionId: Long = 0L
    ): Boolean {
        return send(
            what = IcyControlPanelApi.MSG_REGISTER_OR_UPDATE_PANEL,
            requestId = requestId,
            data = Bundle().apply {
                // The panel goes through its own toBundle.
                putBundle("panel_bundle", panel.toBundle())
                putLong("sync_revision", revision)
            },
            requestFlags = requestFlags,
            interactionId = interactionId
        )
    }

    /** Registers a panel from JSON. */
    fun registerOrUpdatePanelJson(
        panelJson: String,
        revision: Long = nextRevision(),
        requestId: Long = nextRequestId(),
        requestFlags: Int = 0,
        interactionId: Long = 0L
    ): Boolean {
        return send(
            what = IcyControlPanelApi.MSG_REGISTER_OR_UPDATE_PANEL,
            requestId = requestId,
            data = Bundle().apply {
                // The JSON string is sent as given, with no local parsing.
                putString("panel_json", panelJson)
                putLong("sync_revision", revision)
            },
            requestFlags = requestFlags,
            interactionId = interactionId
        )
    }

    /**
     * Sends the given panels together with the trimmed, non-blank, distinct ids of panels to remove.
     */
    fun syncPanels(
        panels: List<ThirdPartyControlPanel>,
        removals: Collection<String> = emptyList(),
        revision: Long = nextRevision(),
        requestId: Long = nextRequestId(),
        requestFlags: Int = 0,
        interactionId: Long = 0L
    ): Boolean {
        return send(
            what = IcyControlPanelApi.MSG_SYNC_PANELS,
            requestId = requestId,
            data = Bundle().apply {
                putParcelableArrayList(
                    "panel_bundles",
                    ArrayList(panels.map(ThirdPartyControlPanel::toBundle))
                )
                // Removal ids [" a ", "", "a", "b"] become ["a", "b"].
                putStringArrayList(
                    "panel_ids",
                    ArrayList(removals.map(String::trim).filter(String::isNotBlank).distinct())
                )
                putLong("sync_revision", revision)
            },
            requestFlags = requestFlags,
            interactionId = interactionId
        )
    }

    /** Removes one panel by its stable package-local id. */
    fun removePanel(
        panelId: String,
        revision: Long = nextRevision(),
        requestId: Long = nextRequestId(),
        requestFlags: Int = 0,
        interactionId: Long = 0L
    ): Boolean {
        return send(
            what = IcyControlPanelApi.MSG_REMOVE_PANEL,
            requestId = requestId,
            data = Bundle().apply {
                putString("panel_id", panelId)
                putLong("sync_revision", revision)
            },
            requestFlags = requestFlags,
            interactionId = interactionId
        )
    }

    /** Removes all panels. */
    fun removeAllPanels(
        revision: Long = nextRevision(),
        requestId: Long = nextRequestId(),
        requestFlags: Int = 0,
        interactionId: Long = 0L
    ): Boolean {
        return send(
            what = IcyControlPanelApi.MSG_REMOVE_ALL_PANELS,
            requestId = requestId,
            data = Bundle().apply {
                putLong("sync_revision", revision)
            },
            requestFlags = requestFlags,
            interactionId = interactionId
        )
    }

    // send() copies its data, so Bundle.EMPTY itself is never changed.
    fun getCapabilities(requestId: Long = nextRequestId()): Boolean =
        send(IcyControlPanelApi.MSG_GET_CAPABILITIES, requestId, Bundle.EMPTY)

    private fun send(
        what: Int,
        requestId: Long,
        data: Bundle,
        requestFlags: Int = 0,
        interactionId: Long = 0L
    ): Boolean {
        // The volatile field is read once, so a disconnect running at the same time cannot null it
        // partway through this send.
        val messenger = serviceMessenger ?: return false
        // Works on a copy, so the caller's Bundle stays unchanged. These shared keys overwrite any
        // keys of the same name in data.
        val payload = Bundle(data).apply {
            putLong("request_id", requestId)
            putString("owner_package", appContext.packageName)
            putInt("request_flags", requestFlags)
            putLong("interaction_id", interactionId)
            putLong("client_uptime_ms", SystemClock.uptimeMillis())
        }
        // The size is measured by writing the payload to a Parcel. If that write fails, the
        // failure reaches onResult later through the main handler.
        var payloadSize = runCatching { payload.parcelSize() }
            .getOrNull()
            ?: run {
                dispatchLocalResult(what, requestId, IcyControlPanelApi.RESULT_INVALID_REQUEST, "Unable to serialize panel request")
                return false
            }
        // The limit is 524288 bytes.
        if (payloadSize > MAX_REQUEST_PARCEL_BYTES) {
            dispatchLocalResult(
                what,
                requestId,
                IcyControlPanelApi.RESULT_PAYLOAD_TOO_LARGE,
                "Panel payload exceeds SDK Binder safety limit"
            )
            return false
        }

        return runCatching {
            val message = Message.obtain(null, what).apply {
                this.data = payload
                // The service sends its replies to this messenger, so they reach onResult.
                replyTo = clientMessenger
            }
            messenger.send(message)
        }.onFailure {
            // Messenger.send throws when the remote process is gone. That is treated as a lost
            // binding, and the method returns false.
            handleDisconnected(releaseBinding = true)
        }.isSuccess
    }

    private fun Bundle.parcelSize(): Int {
        // The Parcel is recycled in finally even when writeBundle throws.
        val parcel = Parcel.obtain()
        return try {
            parcel.writeBundle(this)
            parcel.dataSize()
        } finally {
            parcel.recycle()
        }
    }

    private fun dispatchLocalResult(messageWhat: Int, requestId: Long, code: Int, message: String) {
        // Posting keeps onResult on the main thread and delivers it after send() has returned
        // false.
        mainHandler.post {
            onResult(ControlPanelResult(messageWhat = messageWhat, requestId = requestId, code = code, message = message))
        }
    }

    private fun handleDisconnected(releaseBinding: Boolean = false) {
        // onDisconnected is posted only when a messenger existed or a binding was released, so
        // repeated calls add no extra callbacks. For example, onServiceDisconnected clears the
        // messenger and posts once. A later onBindingDied finds bound still true, unbinds and
        // posts again.
        val hadConnection = serviceMessenger != null
        serviceMessenger = null
        val shouldUnbind = if (releaseBinding) {
            synchronized(connectionLock) {
                bound.also { bound = false }
            }
        } else false
        if (shouldUnbind) runCatching { appContext.unbindService(connection) }
        if (hadConnection || shouldUnbind) mainHandler.post { onDisconnected() }
    }


    companion object {
        const val ICYLIVEX_PACKAGE_NAME = "com.obvimex.icylivex"
        /**
         * Requests larger than this are refused locally with RESULT_PAYLOAD_TOO_LARGE before they
         * reach the Binder.
         */
        const val MAX_REQUEST_PARCEL_BYTES = 512 * 1024
    }
}
