/*
 * Drives AppLaunchGate through Compose with the auth base URL pointed at an AuthStandInServer. One
 * test signs in with a wrong password; the other registers and reaches the membership screen but
 * cannot pass it while unpaid. Before each test the poster intro is marked done and any session
 * and last email are cleared, so the gate opens on the sign-in form. The gated content is a plain
 * APP text, so its absence shows the gate has not let the user through.
 */
package com.obvimex.box.feature.auth.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.feature.auth.data.remote.AuthGatewayResult
import com.obvimex.box.feature.auth.data.remote.AuthRemoteDataSource
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.auth.AuthStandInServer

@RunWith(RobolectricTestRunner::class)
class AppLaunchGateTest {
    @get:Rule
    val composeRule = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = AuthStandInServer().start()

    @Before
    fun pointAtStandIn() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(AuthRemoteDataSource.KEY_AUTH_BASE_URL, server.baseUrl).commit()
        // SharedPreferencesManager caches its stores for the process, so values from earlier tests
        // in the same JVM are reset here.
        SharedPreferencesManager(context).apply {
            setHasCompletedPosterIntro(true)
            setAuthSession(null)
            setLastLoginEmail("")
        }
        // The content lambda ignores both arguments it gets; it only marks that the gate was
        // passed.
        composeRule.setContent { AppLaunchGate { _, _ -> Text("APP") } }
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Polls the semantics tree for up to 10 s, because server calls finish outside the compose
     * clock; the text may match any number of nodes.
     */
    private fun waitForText(text: String) = composeRule.waitUntil(10_000) {
        composeRule.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun fill(label: String, value: String) = composeRule.onNodeWithText(label).performTextInput(value)

    @Test
    fun wrongPasswordShowsServerMessage() {
        // The account is created directly through AuthRemoteDataSource, so only the sign-in path
        // runs through the UI.
        val registered = runBlocking { AuthRemoteDataSource(context).register("ann@example.com", "right-pass", null) }
        assertTrue(registered is AuthGatewayResult.Success)

        waitForText("登录并继续")
        fill("邮箱", "ann@example.com")
        fill("密码", "wrong-pass")
        composeRule.onNodeWithText("登录并继续").performClick()

        // The error text comes back from the server's reply, and the sign-in button must still be
        // shown afterwards.
        waitForText("邮箱或密码错误")
        composeRule.onNodeWithText("登录并继续").assertExists()
    }

    @Test
    fun registeredAccountStaysAtMembershipWhileUnpaid() {
        waitForText("登录并继续")
        composeRule.onNodeWithText("注册").performClick()
        fill("邮箱", "bob@example.com")
        fill("密码", "secret")
        fill("确认密码", "secret")
        composeRule.onNodeWithText("注册并继续").performClick()

        waitForText("同意并继续")
        composeRule.onNodeWithText("同意并继续").performClick()
        waitForText("开通会员")

        composeRule.onNodeWithText("微信支付").performClick()
        // Choosing a payment option must end in this fixed notice text, not in a payment flow.
        waitForText("支付入口已预留，但当前版本暂不开放在线支付，请联系管理员开通会员后点击“直接校验会员状态”。")
        // The unpaid order stays pending, and refreshing it asks the server for its status.
        composeRule.onNodeWithText("刷新订单状态").performClick()
        waitForText("订单尚未支付。")
        // performScrollTo scrolls the button into view first so that the click reaches it.
        composeRule.onNodeWithText("直接校验会员状态").performScrollTo().performClick()
        waitForText("会员尚未开通，请联系管理员开通后再校验。")

        composeRule.onNodeWithText("开通会员").assertExists()
        composeRule.onNodeWithText("APP").assertDoesNotExist()
    }
}
