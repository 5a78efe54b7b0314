/*
 * Hosts the app's entry activity. It sets up edge-to-edge system bars, keeps two optional launch
 * extras in Compose state, and after a 900 ms splash hands the UI to AppLaunchGate, which renders
 * MainScreen with those extras. Extras come in through both onCreate and onNewIntent, and both go
 * through captureLaunchExtras, so a later intent updates the screen that is already composed. Each
 * onResume re-applies the bar look, syncs the keep-alive service, applies the hide-from-recents
 * choice to the app's tasks and retries overlay recovery three times. The splash composable fades
 * in the logo and the app name.
 */
package com.obvimex.box

import android.app.ActivityManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.device.IcyKeepAliveService
import com.obvimex.box.core.ui.theme.VideoWallpaperTheme
import com.obvimex.box.feature.auth.ui.AppLaunchGate
import com.obvimex.box.feature.clipboard.IcyBoxClipboardMonitor
import com.obvimex.box.feature.notificationpopup.service.NotificationPopupListenerService
import com.obvimex.box.feature.wallpaper.ui.MainScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    // 入口 Activity 只负责系统级接入和页面启动：
    // 1. 状态栏与设备常驻拉起。
    // 2. 二级页面启动参数的接收。
    // 3. 通知浮层在回前台后的补偿恢复。
    // 真正的业务导航和登录门控下沉到 AppLaunchGate / MainScreen。
    private val launchFeatureId = mutableStateOf<String?>(null)
    /**
     * MainScreen gets a callback that resets this to null, so a panel action can be cleared once
     * it is handled, while launchFeatureId keeps its last value.
     */
    private val launchPanelAction = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before setContent so the first composition already sees the extras.
        captureLaunchExtras(intent)
        setTheme(R.style.Theme_VideoWallpaper)
        // Draw edge-to-edge behind the system bars
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // Light appearance means dark bar icons, which suit the light backgrounds drawn behind the
        // bars.
        controller.isAppearanceLightStatusBars = true
        controller.isAppearanceLightNavigationBars = true
        // When the bars are hidden, a swipe shows them for a short time and then they hide again.
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // Asks for insets to be sent again so the layout picks up the edge-to-edge change.
        ViewCompat.requestApplyInsets(window.decorView)

        setContent {
            VideoWallpaperTheme {
                // remember keeps this flag across recompositions, but not across activity
                // recreation, so a recreated activity shows the splash again.
                var showLaunchSplash by remember { mutableStateOf(true) }
                // With a Unit key this runs once on entering composition: the splash shows for 900
                // ms, then the gate replaces it.
                LaunchedEffect(Unit) {
                    delay(900)
                    showLaunchSplash = false
                }
                if (showLaunchSplash) {
                    LaunchSplashScreen()
                } else {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.background
                    ) {
                        // The lambda reads the two state values, so a new intent recomposes
                        // MainScreen with the new extras.
                        AppLaunchGate { onLogoutRequested, onMembershipRequired ->
                            MainScreen(
                                launchFeatureId.value,
                                launchPanelAction.value,
                                { launchPanelAction.value = null },
                                onLogoutRequested,
                                onMembershipRequired
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Done again on every resume so the dark icons return each time the activity comes to the
        // front.
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = true
        controller.isAppearanceLightNavigationBars = true

        // Sync the keep-alive service state
        IcyKeepAliveService.sync(this)
        // A new task shows in recents again unless the stored choice is applied to it.
        val hideFromRecents = SharedPreferencesManager.getInstance(this).isHideRecentsTaskCardEnabled()
        // The safe call skips this step if ActivityManager is unavailable. Otherwise every task of
        // this app gets the stored flag.
        getSystemService(ActivityManager::class.java)?.appTasks?.forEach { it.setExcludeFromRecents(hideFromRecents) }
        recoverNotificationPopupOverlay()
    }

    /**
     * Recovery runs at once, again after 800 ms, and finally after another 1700 ms (2500 ms in
     * all) with true as the second argument. The coroutine ends if the activity is destroyed, and
     * each resume starts a new sequence.
     */
    private fun recoverNotificationPopupOverlay() {
        NotificationPopupListenerService.recoverOverlayOnAppForeground(this)
        lifecycleScope.launch {
            delay(800)
            NotificationPopupListenerService.recoverOverlayOnAppForeground(this@MainActivity)
            delay(1700)
            NotificationPopupListenerService.recoverOverlayOnAppForeground(this@MainActivity, true)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Both gaining and losing focus are forwarded.
        IcyBoxClipboardMonitor.onActivityWindowFocusChanged(this, hasFocus)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so that later reads of intent return the newest one, not the launch intent.
        setIntent(intent)
        captureLaunchExtras(intent)
    }

    private fun captureLaunchExtras(intent: Intent?) {
        // The elvis fallback keeps the old value when the extra is absent or the intent is null,
        // so an intent without extras never clears what was set before.
        launchFeatureId.value = intent?.getStringExtra(EXTRA_FEATURE_ID) ?: launchFeatureId.value
        launchPanelAction.value = intent?.getStringExtra(EXTRA_PANEL_ACTION) ?: launchPanelAction.value
    }

    companion object {
        const val EXTRA_FEATURE_ID = "com.obvimex.box.extra.FEATURE_ID"
        const val EXTRA_PANEL_ACTION = "com.obvimex.box.extra.PANEL_ACTION"
    }
}

@Composable
fun LaunchSplashScreen() {
    // Starts fully transparent. The 650 ms fade ends inside the 900 ms splash, so the content
    // stays fully opaque for about 250 ms.
    val alpha = remember { Animatable(0f) }
    val appName = stringResource(R.string.app_name)

    LaunchedEffect(Unit) {
        alpha.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = 650)
        )
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF6F6F6)),
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier.graphicsLayer { this.alpha = alpha.value },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(id = R.drawable.launch_splash_logo),
                contentDescription = appName,
                modifier = Modifier.size(56.dp)
            )
            Spacer(modifier = Modifier.width(14.dp))
            // Gives the text the same 56 dp height as the logo so it centres against it.
            Box(
                modifier = Modifier.height(56.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = appName,
                    fontSize = 34.sp,
                    lineHeight = 40.sp,
                    letterSpacing = 0.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Color(0xFF111111)
                )
            }
        }
    }
}
