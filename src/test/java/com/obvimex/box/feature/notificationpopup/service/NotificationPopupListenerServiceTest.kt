/*
 * Exercises NotificationPopupListenerService under Robolectric by calling its listener callbacks
 * directly and reading the views it adds to its window manager. setUp grants the overlay
 * permission, resets the shared popup preferences, creates the service and calls
 * onListenerConnected. post() registers a notification with the shadow listener and delivers it
 * through onNotificationPosted, and tearDown destroys the service. The tests cover showing and
 * filtering notifications, tapping a card, registering a third-party panel over Messenger, sending
 * a toggle's flipped state, and placing the selected recent-task card at low density. Most steps
 * idle the main looper so the service's posted work runs before the checks.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.app.AppOpsManager
import android.app.Application
import android.app.Notification
import android.app.PendingIntent
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.common.notificationPopupThirdPartyPanelAccess
import com.obvimex.box.feature.notificationpopup.data.model.NotificationPopupVisualStyle
import com.obvimex.box.feature.notificationpopup.data.model.NotificationSystemControlItem
import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlElement
import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlElementType
import com.obvimex.box.feature.notificationpopup.data.model.ThirdPartyControlPanel
import com.obvimex.box.feature.notificationpopup.thirdparty.ThirdPartyControlPanelRegistry
import com.obvimex.box.feature.notificationpopup.thirdparty.ThirdPartyControlPanelService
import com.obvimex.box.feature.notificationpopup.ui.BottomGestureFrameLayout
import com.obvimex.box.feature.notificationpopup.ui.HorizontalPanelSwitcherLayout
import com.obvimex.box.feature.notificationpopup.ui.setThirdPartyPanelEnabled
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowNotificationListenerService
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class NotificationPopupListenerServiceTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val prefs = SharedPreferencesManager.getInstance(context)
    /**
     * Kept so tearDown can destroy the same service instance.
     */
    private lateinit var controller: ServiceController<NotificationPopupListenerService>
    private lateinit var service: NotificationPopupListenerService

    @Before
    fun setUp() {
        // The preferences manager is cached across tests: reset what an earlier test changed.
        prefs.setNotificationPopupEnabled(true)
        // With filtering off, a notification from any package is shown.
        prefs.setNotificationPopupFilterEnabled(false)
        // Allows overlay drawing so the popup windows can be added.
        ShadowSettings.setCanDrawOverlays(true)
        controller = Robolectric.buildService(NotificationPopupListenerService::class.java).create()
        service = controller.get()
        // Invoked directly, before any post, to bring the service into its connected state.
        service.onListenerConnected()
        idle()
    }

    @After
    fun tearDown() {
        // Destroying the service here means each test works with a newly created service.
        controller.destroy()
    }

    @Test
    fun postedNotificationShowsInOverlayWithTitleAndText() {
        post("com.example.chat", "Alice", "Lunch at noon?")

        val texts = overlayTexts()
        // The collected texts form the failure message, showing what the overlay did hold.
        assertTrue(texts.toString(), "Alice" in texts)
        assertTrue(texts.toString(), "Lunch at noon?" in texts)
    }

    @Test
    fun notificationFromPackageOutsideTheFilterIsNotShown() {
        prefs.setNotificationPopupFilterEnabled(true)
        // com.example.other isn't in the allow-list, so its post must be dropped.
        prefs.setNotificationPopupAllowedPackages(setOf("com.example.allowed"))

        post("com.example.other", "Bob", "Filtered away")

        assertFalse("Bob" in overlayTexts())
    }

    @Test
    fun tappingTheNotificationSendsItsIntent() {
        // An activity PendingIntent becomes the notification's content intent, and Robolectric
        // records its send as a started activity.
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent("com.example.chat.OPEN_THREAD").setPackage("com.example.chat"),
            PendingIntent.FLAG_IMMUTABLE
        )
        post("com.example.chat", "Carol", "See you", open)

        // Picks the clickable view whose subtree holds the title text, so the card itself rather
        // than some other clickable overlay view.
        val card = overlayViews().flatMap { descendants(it) }
            .first { it.hasOnClickListeners() && descendants(it).any { v -> (v as? TextView)?.text == "Carol" } }
        card.performClick()
        idle()

        // Null here means tapping the card did not send the content intent.
        val started = shadowOf(context).nextStartedActivity
        assertNotNull(started)
        assertEquals("com.example.chat.OPEN_THREAD", started.action)
    }

    @Test
    fun panelRegisteredThroughThirdPartyServiceShowsAsControlPoolPage() {
        // The uid is mapped to com.example.panels and set as the Binder calling uid, so the panel
        // service attributes the request to that package.
        val uid = 10_345
        shadowOf(context.packageManager).setPackagesForUid(uid, "com.example.panels")
        ShadowBinder.setCallingUid(uid)
        val panelService = Robolectric.setupService(ThirdPartyControlPanelService::class.java)
        // Binding with the API action returns the binder that the Messenger below wraps.
        val binder = panelService.onBind(Intent("com.obvimex.icylivex.action.BIND_CONTROL_PANEL_API"))
        val panel = ThirdPartyControlPanel(
            panelId = "fan",
            title = "Desk fan",
            elements = listOf(ThirdPartyControlElement(id = "speed", type = ThirdPartyControlElementType.TEXT, title = "Fan speed 3"))
        )
        val replies = mutableListOf<Bundle>()
        // Replies arrive on the main looper and are collected for the checks after idling.
        val replyTo = Messenger(android.os.Handler(Looper.getMainLooper()) { reply -> replies += reply.data; true })
        // Request type 1 carries a single panel bundle plus a request id, and the reply goes to
        // replyTo.
        Messenger(binder).send(Message.obtain(null, 1).apply {
            data = Bundle().apply {
                putLong("request_id", 42L)
                putBundle("panel_bundle", panel.toBundle())
            }
            this.replyTo = replyTo
        })
        idle()
        // Result code 0 means success; otherwise the reply messages become the failure text.
        assertEquals(replies.map { it.getString("result_message") }.toString(), 0, replies.single().getInt("result_code"))
        // The reply carries the request id back, as IcyControlPanelClient expects.
        assertEquals(42L, replies.single().getLong("request_id"))
        // Registration adds exactly one access entry, for this panel.
        assertEquals(1, prefs.notificationPopupThirdPartyPanelAccess.size)
        // New panels start switched off; the user turns this one on in the settings page.
        setThirdPartyPanelEnabled(prefs, prefs.notificationPopupThirdPartyPanelAccess.single(), true)
        idle()

        // With no notifications waiting, a tap on the bar opens the control pool.
        overlayViews().filterIsInstance<BottomGestureFrameLayout>().first().onTap!!.invoke()
        idle()

        val switcher = overlayViews().flatMap { descendants(it) }.filterIsInstance<HorizontalPanelSwitcherLayout>().first()
        // Texts are gathered from every page of the switcher, not just the visible one, so page
        // order doesn't matter.
        val pageTexts = (0 until switcher.childCount).flatMap { index -> texts(switcher.getChildAt(index)) }
        assertTrue(pageTexts.toString(), "Fan speed 3" in pageTexts)
    }

    @Test
    fun toggleInTheSixCellGridSendsItsFlippedState() {
        // Mutable, because the checked state read below is added as an extra when the
        // PendingIntent is sent, and an immutable PendingIntent takes no fill-in extras.
        val action = PendingIntent.getBroadcast(context, 0, Intent("com.example.panels.LAMP").setPackage(context.packageName), PendingIntent.FLAG_MUTABLE)
        // One toggle plus five text cells fill the six-cell grid.
        val cells = listOf(ThirdPartyControlElement(id = "lamp", type = ThirdPartyControlElementType.TOGGLE, title = "Lamp", checked = false, action = action)) +
            (1..5).map { ThirdPartyControlElement(id = "info$it", type = ThirdPartyControlElementType.TEXT, title = "Info $it") }
        // Registered straight into the registry, without going through the Messenger service.
        ThirdPartyControlPanelRegistry.upsert("com.example.panels", ThirdPartyControlPanel(panelId = "room", title = "Room", elements = cells))

        val page = service.thirdPartyPanels.createThirdPartyPanelControlPage(
            NotificationSystemControlItem.thirdPartyPanel("com.example.panels", "room"),
            NotificationPopupVisualStyle.CLASSIC
        )
        // Only the toggle cell is clickable, so single() finds it.
        descendants(page).single { it.hasOnClickListeners() }.performClick()
        idle()

        val sent = shadowOf(context).broadcastIntents.single { it.action == "com.example.panels.LAMP" }
        // The lamp started unchecked, so the sent extra must be true.
        assertTrue(sent.getBooleanExtra("com.obvimex.icylivex.extra.CHECKED", false))
    }

    @Test
    @Config(qualifiers = "ldpi")
    fun selectedRecentTaskCardStaysInsideTheStackOnALowDensityScreen() {
        // Allowing usage-stats access lets the service read the resumed event added below.
        shadowOf(context.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, context.applicationInfo.uid, context.packageName, AppOpsManager.MODE_ALLOWED)
        val app = ComponentName("com.example.notes", "com.example.notes.MainActivity")
        shadowOf(context.packageManager).apply {
            // Gives the package a MAIN/LAUNCHER activity.
            addActivityIfNotPresent(app)
            addIntentFilterForActivity(app, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        shadowOf(context.getSystemService(UsageStatsManager::class.java))
            .addEvent(app.packageName, System.currentTimeMillis() - 1_000, UsageEvents.Event.ACTIVITY_RESUMED)

        // Built directly, with no notifications posted.
        val page = service.createRecentTasksControlPage(NotificationPopupVisualStyle.CLASSIC)

        // Before layout the stack uses its 132dp floor; the 64dp selected card must fit inside it.
        val selected = descendants(page).single { it.tag == RecentTaskStackSlot.SELECTED }
        assertTrue(selected.translationY.toString(), selected.translationY + service.dp(64) <= service.dp(132))
    }

    private fun post(packageName: String, title: String, text: String, contentIntent: PendingIntent? = null) {
        val notification = Notification.Builder(context, "chat")
            .setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(contentIntent)
            .build()
        val shadow = Shadow.extract<ShadowNotificationListenerService>(service)
        // The shadow returns the key it assigned to the added notification.
        val key = shadow.addActiveNotification(packageName, 1, notification)
        // The StatusBarNotification is looked up by that key in activeNotifications, so the
        // callback gets the same object the service sees listed.
        service.onNotificationPosted(service.activeNotifications.first { it.key == key })
        idle()
    }

    /**
     * Returns every view added through the service's window manager, unfiltered by window type.
     */
    private fun overlayViews(): List<View> {
        val windowManager = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return Shadow.extract<ShadowWindowManagerImpl>(windowManager).views
    }

    private fun overlayTexts(): List<String> = overlayViews().flatMap { texts(it) }

    private fun texts(view: View): List<String> = descendants(view).mapNotNull { (it as? TextView)?.text?.toString() }

    /**
     * Pre-order walk: the view itself first, then each child's subtree in child order.
     */
    private fun descendants(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { descendants(group.getChildAt(it)) } } ?: emptyList())

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
