// Stand-in for the ICYLiveX control-panel host app (package com.obvimex.icylivex), which is a
// separate program and not part of this build. Under Robolectric it answers the bind of
// com.obvimex.icylivex.action.BIND_CONTROL_PANEL_API with a Messenger that speaks the protocol of
// api/IcyControlPanelClient: it replies to every message with the result codes and keys the client
// reads, keeps the panels it was sent per owner, enforces its advertised limits (request window,
// panels per app, elements per panel, stale revisions) and can fire an element's PendingIntent with
// the host's fill-in extras, as the real host does when a panel element is tapped.
package stubs.icylivex

import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf

class IcyLiveXHost(private val context: Context) {
    /** Limits the host advertises in its capabilities and enforces on requests. */
    var requestWindowMs = 1_000L
    var requestWindowPoints = 60
    var maxPanelsPerApp = 32
    var maxElementsPerPanel = 64

    /** Panel bundles as received, by owner package then panel id. */
    val panels = LinkedHashMap<String, LinkedHashMap<String, Bundle>>()

    /** Every request's message id and result code, in arrival order. */
    val log = mutableListOf<Pair<Int, Int>>()

    private val revisions = HashMap<String, Long>()
    private val windowStamps = HashMap<String, ArrayDeque<Long>>()

    val messenger = Messenger(Handler(Looper.getMainLooper()) { message ->
        handle(message)
        true
    })

    /** The panel [panelId] of this app as last sent, or null. */
    fun panel(panelId: String, owner: String = context.packageName): Bundle? = panels[owner]?.get(panelId)

    /** The element [elementId] of a kept panel, searched through rows and columns. */
    fun element(panelId: String, elementId: String, owner: String = context.packageName): Bundle? =
        panel(panelId, owner)?.let { findElement(it.bundleList("elements"), elementId) }

    /**
     * Taps an element: sends its PendingIntent with the fill-in the host adds (action, owner,
     * panel, element, type, checked/value/option and an interaction id).
     */
    fun tap(
        panelId: String,
        elementId: String,
        checked: Boolean? = null,
        value: Int? = null,
        selectedOptionIndex: Int? = null,
        owner: String = context.packageName
    ) {
        val element = element(panelId, elementId, owner) ?: error("No element $elementId in $panelId")
        @Suppress("DEPRECATION")
        val action = element.getParcelable<PendingIntent>("action") ?: error("Element $elementId has no action")
        val fillIn = Intent(ACTION_CONTROL_ELEMENT)
            .putExtra("$EXTRA.OWNER_PACKAGE", owner)
            .putExtra("$EXTRA.PANEL_ID", panelId)
            .putExtra("$EXTRA.ELEMENT_ID", elementId)
            .putExtra("$EXTRA.ELEMENT_TYPE", element.getString("type"))
            .putExtra("$EXTRA.CHECKED", checked ?: !element.getBoolean("checked"))
            .putExtra("$EXTRA.VALUE", value ?: element.getInt("value"))
            .putExtra("$EXTRA.SELECTED_OPTION_INDEX", selectedOptionIndex ?: element.getInt("selectedOptionIndex"))
            .putExtra("$EXTRA.INTERACTION_ID", SystemClock.uptimeMillis())
            .putExtra("$EXTRA.DISPATCH_UPTIME_MS", SystemClock.uptimeMillis())
        action.send(context, 0, fillIn)
    }

    private fun handle(message: Message) {
        val data = message.data
        val owner = data.getString("owner_package").orEmpty()
        val reply = Bundle().apply {
            putLong("request_id", data.getLong("request_id"))
            putLong("interaction_id", data.getLong("interaction_id"))
            putLong("client_uptime_ms", data.getLong("client_uptime_ms"))
            putLong("result_host_uptime_ms", SystemClock.uptimeMillis())
        }
        val code = answer(message.what, owner, data, reply)
        log += message.what to code
        reply.putInt("result_code", code)
        reply.putString("result_message", RESULT_NAMES.getOrElse(code) { "ERROR" })
        runCatching { message.replyTo?.send(Message.obtain(null, message.what).apply { this.data = reply }) }
    }

    private fun answer(what: Int, owner: String, data: Bundle, reply: Bundle): Int {
        if (owner.isBlank()) return RESULT_INVALID_REQUEST
        if (what == MSG_GET_CAPABILITIES) {
            reply.putBundle("capabilities", capabilities())
            return RESULT_OK
        }
        if (what !in MSG_REGISTER_OR_UPDATE_PANEL..MSG_SYNC_PANELS) return RESULT_INVALID_REQUEST
        // Request window: at most requestWindowPoints requests per requestWindowMs per owner.
        val now = SystemClock.uptimeMillis()
        val stamps = windowStamps.getOrPut(owner) { ArrayDeque() }
        while (stamps.isNotEmpty() && now - stamps.first() >= requestWindowMs) stamps.removeFirst()
        if (stamps.size >= requestWindowPoints) {
            reply.putLong("retry_after_ms", requestWindowMs - (now - stamps.first()))
            return RESULT_RATE_LIMITED
        }
        stamps.addLast(now)
        val revision = data.getLong("sync_revision", 0L)
        val current = revisions[owner] ?: 0L
        if (revision <= current) {
            reply.putLong("result_revision", current)
            return RESULT_STALE_REVISION
        }
        val owned = panels.getOrPut(owner) { LinkedHashMap() }
        val incoming = when (what) {
            MSG_REGISTER_OR_UPDATE_PANEL -> listOf(data.getBundle("panel_bundle") ?: return RESULT_INVALID_REQUEST)
            MSG_SYNC_PANELS -> data.bundleList("panel_bundles")
            else -> emptyList()
        }
        incoming.forEach { panel ->
            if (panel.getString("panelId").isNullOrBlank()) return RESULT_INVALID_REQUEST
            if (panel.getInt("schemaVersion") > SCHEMA_VERSION) return RESULT_UNSUPPORTED_SCHEMA
            if (countElements(panel.bundleList("elements")) > maxElementsPerPanel) return RESULT_INVALID_ELEMENT
        }
        val removals = when (what) {
            MSG_REMOVE_PANEL -> listOfNotNull(data.getString("panel_id"))
            MSG_REMOVE_ALL_PANELS -> owned.keys.toList()
            MSG_SYNC_PANELS -> data.getStringArrayList("panel_ids").orEmpty()
            else -> emptyList()
        }
        val after = owned.keys - removals.toSet() + incoming.map { it.getString("panelId")!! }
        if (after.size > maxPanelsPerApp) return RESULT_PANEL_LIMIT_REACHED
        val removed = removals.filter { owned.remove(it) != null }
        incoming.forEach { owned[it.getString("panelId")!!] = it }
        revisions[owner] = revision
        reply.putLong("result_revision", revision)
        reply.putBoolean("result_changed", removed.isNotEmpty() || incoming.isNotEmpty())
        reply.putStringArrayList("result_removed_ids", ArrayList(removed))
        reply.putStringArrayList("result_registered_ids", ArrayList(incoming.map { it.getString("panelId")!! }))
        return RESULT_OK
    }

    private fun capabilities() = Bundle().apply {
        putInt("schema_version", SCHEMA_VERSION)
        putStringArrayList("features", arrayListOf("panel_bundle", "sync_panels", "interaction_id"))
        putLong("request_window_ms", requestWindowMs)
        putInt("request_window_points", requestWindowPoints)
        putInt("max_parcel_bytes", 512 * 1024)
        putInt("max_panels_per_app", maxPanelsPerApp)
        putInt("max_elements_per_panel", maxElementsPerPanel)
    }

    private fun countElements(elements: List<Bundle>): Int =
        elements.sumOf { 1 + countElements(it.bundleList("children")) }

    private fun findElement(elements: List<Bundle>, id: String): Bundle? {
        elements.forEach { element ->
            if (element.getString("id") == id) return element
            findElement(element.bundleList("children"), id)?.let { return it }
        }
        return null
    }

    @Suppress("DEPRECATION")
    private fun Bundle.bundleList(key: String): List<Bundle> = getParcelableArrayList<Bundle>(key).orEmpty()

    companion object {
        const val PACKAGE = "com.obvimex.icylivex"
        const val BIND_ACTION = "com.obvimex.icylivex.action.BIND_CONTROL_PANEL_API"
        const val ACTION_CONTROL_ELEMENT = "com.obvimex.icylivex.action.THIRD_PARTY_CONTROL_ELEMENT"
        private const val EXTRA = "com.obvimex.icylivex.extra"
        private const val SCHEMA_VERSION = 6
        private const val MSG_GET_CAPABILITIES = 0
        private const val MSG_REGISTER_OR_UPDATE_PANEL = 1
        private const val MSG_REMOVE_PANEL = 2
        private const val MSG_REMOVE_ALL_PANELS = 3
        private const val MSG_SYNC_PANELS = 4
        const val RESULT_OK = 0
        const val RESULT_INVALID_REQUEST = 1
        const val RESULT_RATE_LIMITED = 4
        const val RESULT_PANEL_LIMIT_REACHED = 6
        const val RESULT_UNSUPPORTED_SCHEMA = 7
        const val RESULT_INVALID_ELEMENT = 8
        const val RESULT_STALE_REVISION = 9
        private val RESULT_NAMES = listOf(
            "OK", "INVALID_REQUEST", "UNAUTHORIZED", "INTERNAL_ERROR", "RATE_LIMITED",
            "PAYLOAD_TOO_LARGE", "PANEL_LIMIT_REACHED", "UNSUPPORTED_SCHEMA", "INVALID_ELEMENT", "STALE_REVISION"
        )

        /**
         * Installs the host into a Robolectric application: the package becomes visible and
         * binding its API action reaches this host's Messenger. Call before the app binds.
         */
        fun install(application: Application): IcyLiveXHost {
            val host = IcyLiveXHost(application)
            shadowOf(application.packageManager).installPackage(PackageInfo().apply { packageName = PACKAGE })
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                Intent(BIND_ACTION).setPackage(PACKAGE),
                ComponentName(PACKAGE, "$PACKAGE.ControlPanelApiService"),
                host.messenger.binder
            )
            return host
        }
    }
}
