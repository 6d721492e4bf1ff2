/*
 * Tests of J5, logging in (LoginActivity): from the Me tab's card through login.php on the
 * stand-in backend back to the card with the nickname, the checks made before anything is sent,
 * and the disclaimer / privacy dialogs (AgreementDialog).
 */
package com.ixrivex.app.ui.auth

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import com.ixrivex.app.Backend
import com.ixrivex.app.MainActivity
import com.ixrivex.app.R
import com.ixrivex.app.finishProxyPage
import com.ixrivex.app.network.ApiClient
import com.ixrivex.app.utils.UserSession
import com.ixrivex.app.waitFor

import java.util.concurrent.FutureTask

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Before
    fun startBackend() = Backend.start()

    @Test
    fun loginFromTheMeTabShowsTheNicknameOnTheCard() {
        val name = "login" + System.nanoTime()
        registerUser(name, "secret1")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().findViewById<android.view.View>(R.id.tabProfile).performClick()
        waitFor { main.get().findViewById<TextView>(R.id.tvNickname) != null }
        assertEquals("点击登录", main.get().findViewById<TextView>(R.id.tvNickname).text.toString())

        main.get().findViewById<android.view.View>(R.id.cardUserInfo).performClick()
        val intent = shadowOf(main.get()).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        val login = start(intent)
        type(login, R.id.etAccount, name)
        type(login, R.id.etPassword, "secret1")
        login.findViewById<CheckBox>(R.id.cbAgree).isChecked = true
        login.findViewById<Button>(R.id.btnLogin).performClick()
        waitFor { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertEquals("登录成功！欢迎 $name", ShadowToast.getTextOfLatestToast())

        main.pause().resume()
        assertEquals(name, main.get().findViewById<TextView>(R.id.tvNickname).text.toString())
        assertTrue(main.get().findViewById<TextView>(R.id.tvUserId).text.matches(Regex("ID: [1-9]\\d*")))
    }

    @Test
    fun checksFieldsAndAgreementFirstAndReportsAWrongPassword() {
        val name = "wrongpw" + System.nanoTime()
        registerUser(name, "secret1")
        val login = start(Intent())
        val button = login.findViewById<Button>(R.id.btnLogin)
        val account = login.findViewById<EditText>(R.id.etAccount)
        val password = login.findViewById<EditText>(R.id.etPassword)

        button.performClick()
        assertEquals("请输入账号", account.error)
        type(login, R.id.etAccount, name)
        type(login, R.id.etPassword, "   ")
        button.performClick()
        assertEquals("请输入密码", password.error)
        type(login, R.id.etPassword, "secret2")
        button.performClick()
        assertEquals("请先阅读并同意用户协议", ShadowToast.getTextOfLatestToast())
        assertTrue(button.isEnabled)

        login.findViewById<CheckBox>(R.id.cbAgree).isChecked = true
        button.performClick()
        assertFalse(button.isEnabled)
        waitFor { button.isEnabled }
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast())
        assertEquals("登录", button.text.toString())
        assertFalse(login.isFinishing)
        UserSession.init(login)
        assertFalse(UserSession.isLoggedIn())
    }

    @Test
    fun agreementLinksShowTheDisclaimerAndThePrivacyPolicy() {
        val login = start(Intent())
        for ((link, title) in listOf(R.id.tvDisclaimer to R.string.disclaimer_title, R.id.tvPrivacy to R.string.privacy_title)) {
            login.findViewById<TextView>(link).performClick()
            val dialog: Dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            assertEquals(login.getString(title), dialog.findViewById<TextView>(R.id.tvDialogTitle).text.toString())
            assertTrue(dialog.findViewById<TextView>(R.id.tvDialogContent).text.isNotBlank())
            dialog.findViewById<Button>(R.id.btnDialogClose).performClick()
            assertFalse(dialog.isShowing)
        }
    }

    private fun start(intent: Intent): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        finishProxyPage(activity)
        return activity
    }

    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    /** A user registered without email through the app's ApiClient, off the main thread. */
    private fun registerUser(name: String, password: String) {
        val reply = FutureTask { ApiClient.register(name, password) }.also { Thread(it).start() }.get()
        assertTrue(reply.message, reply.success)
    }
}
