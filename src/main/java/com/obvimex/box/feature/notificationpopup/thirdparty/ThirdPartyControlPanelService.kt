/*
 * Lets other apps register, update, remove and sync control panels for the notification popup
 * through a bound Messenger. Each request is handled on the main looper, tied to the sender's
 * package by its uid, and dispatched on its message code. Every change goes through the in-memory
 * registry first. Then the registry snapshots, the per-panel access list and the control pool
 * items are written to shared preferences, and the listener service is asked to refresh its
 * overlay. Registry snapshots are restored from preferences before each request is dispatched.
 * Each reply uses the request's code and echoes its envelope fields.
 */
package com.obvimex.box.feature.notificationpopup.thirdparty

import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Parcelable
import android.util.Log
import com.google.gson.Gson
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.common.notificationPopupSystemControlItems
import com.obvimex.box.core.common.notificationPopupThirdPartyPanelAccess
import com.obvimex.box.core.common.notificationPopupThirdPartyPanelSnapshots
import com.obvimex.box.feature.notificationpopup.data.model.NotificationSystemControlItem
import com.obvimex.box.feature.notificationpopup.data.model.RegisteredThirdPartyControlPanel
import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlPanel
import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlPanelAccess
import com.obvimex.box.feature.notificationpopup.service.NotificationPopupListenerService

class ThirdPartyControlPanelService : Service() {
	override fun onBind(intent: Intent?): IBinder? {
		// Binding with any other action gets no binder, so the connection fails.
		if (intent?.action != "com.obvimex.icylivex.action.BIND_CONTROL_PANEL_API") return null
		return messenger.binder
	}

	/**
	 * Uses the main looper, so requests are handled one at a time and the preference
	 * read-modify-write steps of two requests don't interleave.
	 */
	private class IncomingHandler(private val service: ThirdPartyControlPanelService) : Handler(Looper.getMainLooper()) {

		override fun handleMessage(msg: Message) {
			try {
				service.handleMessage(msg)
			} catch (t: Throwable) {
				// Any throwable becomes a code 3 reply instead of crashing the service; if that
				// reply also fails, for example because the client is gone, it is only logged.
				Log.e(TAG, "Third-party control panel request failed", t)
				// 3 = internal error
				runCatching { service.sendReply(msg.replyTo, msg, 3, "Internal error") }
					.onFailure { Log.e(TAG, "Unable to send error reply", it) }
			}
		}
	}

	// Message codes: 0 = get capabilities, 1 = register/update panel, 2 = remove one panel,
	// 3 = remove all caller's panels, 4 = sync (register/update panel_bundles, remove panel_ids).
	// Result codes (IcyControlPanelApi): 0 = ok, 1 = bad request, 2 = unknown caller, 3 = internal error,
	// 6 = panel limit reached.
	private fun handleMessage(msg: Message) {
		val replyTo = msg.replyTo
		// The caller comes from the message's sending uid, not from any payload field; a uid that
		// maps to no other package is rejected with code 2.
		val callerPackage = resolveCallingPackageName(msg.sendingUid)
		if (callerPackage == null) {
			sendReply(replyTo, msg, 2, "Unable to resolve caller package")
			return
		}

		val preferences = SharedPreferencesManager.getInstance(this)
		// This runs before any dispatch, so limit checks and upserts see panels persisted by an
		// earlier process.
		ThirdPartyControlPanelRegistry.restoreSnapshotsIfNeeded(preferences.notificationPopupThirdPartyPanelSnapshots)

		when (msg.what) {
			1 -> {
				val payload = readPanelPayload(msg.data)
				if (payload == null) {
					sendReply(replyTo, msg, 1, "Missing panel payload")
					return
				}
				// Normalizing happens before the id check, so an id that becomes blank after
				// normalizing is rejected too.
				val panel = payload.normalized()
				if (panel.panelId.isBlank()) {
					sendReply(replyTo, msg, 1, "Missing panel id")
					return
				}
				// A panel the caller already owns passes even at the limit, so updates keep
				// working when the caller is full.
				if (!canAcceptPanel(callerPackage, panel.panelId)) {
					sendReply(replyTo, msg, 6, "Panel limit reached")
					return
				}
				val registered = registerPanel(callerPackage, panel)
				NotificationPopupListenerService.requestOverlayRefresh(this)
				sendReply(replyTo, msg, 0, registered.stableId)
			}

			2 -> {
				val panelId = msg.data.getString("panel_id")
				if (panelId.isNullOrBlank()) {
					sendReply(replyTo, msg, 1, "Missing panel id")
				} else {
					// Removing an id the registry never held still replies 0.
					removePanel(callerPackage, panelId)
					NotificationPopupListenerService.requestOverlayRefresh(this)
					sendReply(replyTo, msg, 0, "Panel removed")
				}
			}

			3 -> {
				// Drops the caller's registry entries, access entries and pool items in the same
				// order removePanel uses for a single panel.
				ThirdPartyControlPanelRegistry.removeOwner(callerPackage)
				persistPanelSnapshots()
				removePanelAccess { it.ownerPackageName == callerPackage }
				removeControlPoolItems { it.thirdPartyOwnerPackage == callerPackage }
				NotificationPopupListenerService.requestOverlayRefresh(this)
				sendReply(replyTo, msg, 0, "Panels removed")
			}

			0 -> sendReply(replyTo, msg, 0, "Capabilities") {
				// The limits canAcceptPanel enforces.
				putBundle("capabilities", Bundle().apply {
					putInt("max_panels_per_app", MAX_PANELS_PER_APP)
					putInt("max_total_panels", MAX_TOTAL_PANELS)
				})
			}

			4 -> {
				@Suppress("DEPRECATION")
				val panels = msg.data.getParcelableArrayList<Bundle>("panel_bundles").orEmpty()
					.map { bundle -> runCatching { ThirdPartyControlPanel.fromBundle(bundle).normalized() }.getOrNull() }
				// An unreadable or id-less panel fails the whole sync before anything changes.
				if (panels.any { it == null || it.panelId.isBlank() }) {
					sendReply(replyTo, msg, 1, "Invalid panel in sync")
					return
				}
				// Removals go first, so the panels they free count for the limits below.
				val removedIds = msg.data.getStringArrayList("panel_ids").orEmpty()
					.filter { panelId -> removePanel(callerPackage, panelId) }
				val registeredIds = ArrayList<String>()
				for (panel in panels.filterNotNull()) {
					// Panels past a limit are left out; the ones before it stay registered.
					if (!canAcceptPanel(callerPackage, panel.panelId)) break
					registerPanel(callerPackage, panel)
					registeredIds += panel.panelId
				}
				NotificationPopupListenerService.requestOverlayRefresh(this)
				// A panel id sent twice is registered twice and listed twice, so the counts still
				// match.
				val complete = registeredIds.size == panels.size
				sendReply(replyTo, msg, if (complete) 0 else 6, if (complete) "Panels synced" else "Panel limit reached") {
					putStringArrayList("result_registered_ids", registeredIds)
					putStringArrayList("result_removed_ids", ArrayList(removedIds))
					putBoolean("result_changed", registeredIds.isNotEmpty() || removedIds.isNotEmpty())
					// No revisions are kept here; the caller's sync_revision is the one now applied.
					putLong("result_revision", msg.data.getLong("sync_revision", 0L))
				}
			}

			else -> sendReply(replyTo, msg, 1, "Unknown message")
		}
	}

	/**
	 * New panels start disabled because upsertPanelAccess defaults enabled to false; the pool item
	 * is added only for an enabled access and removed otherwise.
	 */
	private fun registerPanel(callerPackage: String, panel: ThirdPartyControlPanel): RegisteredThirdPartyControlPanel {
		val registered = ThirdPartyControlPanelRegistry.upsert(callerPackage, panel)
		persistPanelSnapshots()
		val access = upsertPanelAccess(registered)
		setControlPoolItemEnabled(callerPackage, panel.panelId, access.enabled)
		return registered
	}

	/** Returns whether the registry held the panel. */
	private fun removePanel(callerPackage: String, panelId: String): Boolean {
		// The access and pool cleanup runs whether or not the registry held the panel.
		val removed = ThirdPartyControlPanelRegistry.remove(callerPackage, panelId)
		persistPanelSnapshots()
		removePanelAccess { it.ownerPackageName == callerPackage && it.panelId == panelId }
		removeControlPoolItems { it.thirdPartyOwnerPackage == callerPackage && it.thirdPartyPanelId == panelId }
		return removed
	}

	/**
	 * Nothing is sent when the request has no replyTo; missing envelope keys are echoed as 0.
	 */
	private fun sendReply(replyTo: Messenger?, msg: Message, resultCode: Int, message: String, result: Bundle.() -> Unit = {}) {
		replyTo?.send(
			Message.obtain(null, msg.what).apply {
				data = Bundle().apply {
					putInt("result_code", resultCode)
					putString("result_message", message)
					// The client matches replies by the envelope it sent (IcyControlPanelClient.ControlPanelResult).
					listOf("request_id", "interaction_id", "client_uptime_ms").forEach { key -> putLong(key, msg.data.getLong(key, 0L)) }
					result()
				}
			}
		)
	}

	/**
	 * Three forms are tried in order: a parcelable "panel", a "panel_bundle" and "panel_json". A
	 * "panel_bundle" that is present but unreadable returns null without trying the JSON.
	 */
	private fun readPanelPayload(data: Bundle): ThirdPartyControlPanel? {
		// The class loader is set so the bundle can unmarshal the parcelable panel.
		data.classLoader = ThirdPartyControlPanel::class.java.classLoader
		val parcelPayload = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			data.getParcelable("panel", ThirdPartyControlPanel::class.java)
		} else {
			@Suppress("DEPRECATION")
			data.getParcelable<Parcelable>("panel") as? ThirdPartyControlPanel
		}
		if (parcelPayload != null) return parcelPayload

		data.getBundle("panel_bundle")?.let { bundle ->
			return runCatching { ThirdPartyControlPanel.fromBundle(bundle) }.getOrNull()
		}

		val json = data.getString("panel_json")
		if (!json.isNullOrBlank()) {
			return runCatching { gson.fromJson(json, ThirdPartyControlPanel::class.java) }.getOrNull()
		}
		return null
	}

	/**
	 * Several packages can share a uid; this app is excluded and the first name in sort order is
	 * taken, so ["b.app", "a.app"] always resolves to "a.app".
	 */
	private fun resolveCallingPackageName(uid: Int): String? {
		return packageManager.getPackagesForUid(uid)
			.orEmpty()
			.filter { it != packageName }
			.sorted()
			.firstOrNull()
	}

	/**
	 * Limits count access entries, not registry entries. An owner with 31 panels can add one more;
	 * at 32, or at 128 in total, a new panel is refused.
	 */
	private fun canAcceptPanel(ownerPackageName: String, panelId: String): Boolean {
		val accesses = SharedPreferencesManager.getInstance(this).notificationPopupThirdPartyPanelAccess
		if (accesses.any { it.ownerPackageName == ownerPackageName && it.panelId == panelId }) {
			return true
		}
		if (accesses.size >= MAX_TOTAL_PANELS) return false
		return accesses.count { it.ownerPackageName == ownerPackageName } < MAX_PANELS_PER_APP
	}

	private fun upsertPanelAccess(registered: RegisteredThirdPartyControlPanel): ThirdPartyControlPanelAccess {
		val preferences = SharedPreferencesManager.getInstance(this)
		val accesses = preferences.notificationPopupThirdPartyPanelAccess
		// Matching by stableId keeps the user's enabled choice when a panel is re-registered.
		val existing = accesses.firstOrNull { it.stableId == registered.stableId }
		val access = ThirdPartyControlPanelAccess.fromRegistered(
			registered,
			existing?.enabled ?: false
		)
		// The updated entry is moved to the end of the list.
		preferences.notificationPopupThirdPartyPanelAccess = accesses.filterNot { it.stableId == access.stableId } + access
		return access
	}

	private fun persistPanelSnapshots() {
		SharedPreferencesManager.getInstance(this).notificationPopupThirdPartyPanelSnapshots =
			ThirdPartyControlPanelRegistry.snapshots()
	}

	private fun setControlPoolItemEnabled(ownerPackageName: String, panelId: String, enabled: Boolean) {
		if (enabled) {
			addControlPoolItem(ownerPackageName, panelId)
		} else {
			removeControlPoolItems {
				it.thirdPartyOwnerPackage == ownerPackageName && it.thirdPartyPanelId == panelId
			}
		}
	}

	private fun addControlPoolItem(ownerPackageName: String, panelId: String) {
		val preferences = SharedPreferencesManager.getInstance(this)
		val poolItem = NotificationSystemControlItem.thirdPartyPanel(ownerPackageName, panelId)
		val items = preferences.notificationPopupSystemControlItems
		// An existing item is replaced in place to keep its position, and preferences are written
		// only when the normalized lists differ.
		val replaceIndex = items.indexOfFirst { it.id == poolItem.id }
		val nextItems = if (replaceIndex >= 0) {
			items.mapIndexed { index, item -> if (index == replaceIndex) poolItem else item }
		} else {
			items + poolItem
		}
		if (NotificationSystemControlItem.normalize(items) != NotificationSystemControlItem.normalize(nextItems)) {
			preferences.notificationPopupSystemControlItems = nextItems
		}
	}

	private fun removeControlPoolItems(predicate: (NotificationSystemControlItem) -> Boolean) {
		val preferences = SharedPreferencesManager.getInstance(this)
		// Preferences are written even when no item matches.
		preferences.notificationPopupSystemControlItems =
			preferences.notificationPopupSystemControlItems.filterNot(predicate)
	}

	private fun removePanelAccess(predicate: (ThirdPartyControlPanelAccess) -> Boolean) {
		val preferences = SharedPreferencesManager.getInstance(this)
		preferences.notificationPopupThirdPartyPanelAccess =
			preferences.notificationPopupThirdPartyPanelAccess.filterNot(predicate)
	}

	/**
	 * Created with the service, so every bound client gets the same binder.
	 */
	private val messenger = Messenger(IncomingHandler(this))
	private val gson = Gson()

	companion object {
		private const val TAG = "ThirdPartyPanelService"
		// Code 0 sends these limits to callers.
		private const val MAX_PANELS_PER_APP = 32
		private const val MAX_TOTAL_PANELS = 128
	}
}
