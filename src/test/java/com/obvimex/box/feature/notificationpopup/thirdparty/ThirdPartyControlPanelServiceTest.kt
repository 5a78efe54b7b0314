/*
 * Checks the Messenger API of ThirdPartyControlPanelService with com.example.syncer as the calling
 * package. It first registers a panel named old with request type 1. It then sends sync request 4,
 * which carries the panels lamp and fan and lists old for removal. The last reply, the stored
 * panel access list and the registry must all reflect the sync.
 */
package com.obvimex.box.feature.notificationpopup.thirdparty

import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import androidx.test.core.app.ApplicationProvider
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.common.notificationPopupThirdPartyPanelAccess
import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlPanel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
class ThirdPartyControlPanelServiceTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun syncRegistersSentPanelsAndRemovesListedEarlierPanel() {
        val owner = "com.example.syncer"
        val uid = 10_346
        // Mapping the uid to the owner package and setting it as the calling uid makes the service
        // treat the requests as coming from that package.
        shadowOf(context.packageManager).setPackagesForUid(uid, owner)
        ShadowBinder.setCallingUid(uid)
        val service = Messenger(
            Robolectric.setupService(ThirdPartyControlPanelService::class.java)
                .onBind(Intent("com.obvimex.icylivex.action.BIND_CONTROL_PANEL_API"))
        )
        val replies = mutableListOf<Bundle>()
        val replyTo = Messenger(Handler(Looper.getMainLooper()) { reply -> replies += reply.data; true })
        // Each send idles the main looper, so the service handles the message and its reply is
        // collected before the next send.
        fun send(what: Int, data: Bundle) {
            service.send(Message.obtain(null, what).apply { this.data = data; this.replyTo = replyTo })
            shadowOf(Looper.getMainLooper()).idle()
        }
        fun panel(id: String) = ThirdPartyControlPanel(panelId = id, title = id).toBundle()

        // This registration sends no request id, but its reply is collected too, which is why the
        // sync reply is read with last().
        send(1, Bundle().apply { putBundle("panel_bundle", panel("old")) })
        // Keys as IcyControlPanelClient.syncPanels writes them.
        send(4, Bundle().apply {
            putLong("request_id", 7L)
            putParcelableArrayList("panel_bundles", arrayListOf(panel("lamp"), panel("fan")))
            // old is listed for removal, as result_removed_ids confirms below.
            putStringArrayList("panel_ids", arrayListOf("old"))
            putLong("sync_revision", 5L)
        })

        val reply = replies.last()
        assertEquals(reply.getString("result_message"), 0, reply.getInt("result_code"))
        assertEquals(7L, reply.getLong("request_id"))
        // Registered ids come back in the order the bundles were sent.
        assertEquals(listOf("lamp", "fan"), reply.getStringArrayList("result_registered_ids"))
        assertEquals(listOf("old"), reply.getStringArrayList("result_removed_ids"))
        val access = SharedPreferencesManager.getInstance(context).notificationPopupThirdPartyPanelAccess
        // Only this owner's entries are compared, in lamp, fan order; old is no longer among them.
        assertEquals(listOf("lamp", "fan"), access.filter { it.ownerPackageName == owner }.map { it.panelId })
        // old is gone from the registry as well.
        assertNull(ThirdPartyControlPanelRegistry.find(owner, "old"))
    }
}
