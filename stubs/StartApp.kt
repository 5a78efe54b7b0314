// Start command for this machine (README): `mvn -B -o test -Dtest=StartApp`, optionally with
// -Dlaunch.feature=<ToolboxFeature id> and -Dlaunch.action=<panel action>, the two extras
// MainActivity reads. Robolectric is the app's host here: it creates VideoWallpaperApplication from
// the manifest; this launcher starts the stand-in servers, points the app at them, launches
// MainActivity through its real onCreate, lets the clock run past the splash, prints the texts on
// screen and writes a screenshot to target/start-screen.png. Not a test: the name keeps it out of
// surefire's default includes, so CI never runs it.
package stubs

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.preference.PreferenceManager
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import com.obvimex.box.MainActivity
import stubs.auth.AuthStandInServer
import stubs.icylivex.IcyLiveXHost
import stubs.speedtest.SpeedTestStandInServer
import stubs.weather.WeatherStandInServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // The control-panel host app answers the panels that the Application queued in onCreate.
        IcyLiveXHost.install(context)
        val auth = AuthStandInServer().start()
        // Each stand-in server writes its own <service>_base_url, so the app reaches no outside address.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("auth_base_url", auth.baseUrl)
            .commit()
        val weather = WeatherStandInServer.startForApp(
            context,
            "start-key",
            WeatherStandInServer.Place(30.25, 120.17, "Hangzhou", 500, "Rain", "light rain", 12.5, 11.0, 28800),
        )
        val speedTest = SpeedTestStandInServer.startForApp(context)
        println("Stand-in servers: sign-in ${auth.baseUrl}, weather ${weather.baseUrl}, speed test ${speedTest.baseUrl}")

        val intent = Intent(context, MainActivity::class.java)
        System.getProperty("launch.feature")?.let { intent.putExtra(MainActivity.EXTRA_FEATURE_ID, it) }
        System.getProperty("launch.action")?.let { intent.putExtra(MainActivity.EXTRA_PANEL_ACTION, it) }
        println("Launch extras: feature=${System.getProperty("launch.feature")}, action=${System.getProperty("launch.action")}")
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            // Past the 900 ms splash, then until the launch gate has its server answer.
            composeRule.mainClock.advanceTimeBy(1_000)
            composeRule.waitUntil(10_000) {
                composeRule.onAllNodesWithText("正在校验登录状态…").fetchSemanticsNodes().isEmpty()
            }
            composeRule.waitForIdle()
            println(composeRule.onRoot(useUnmergedTree = true).printToString())
            val screenshot = File("target/start-screen.png")
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                screenshot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot: ${screenshot.absolutePath}")
        }
        auth.stop()
        weather.stop()
        speedTest.stop()
    }
}
