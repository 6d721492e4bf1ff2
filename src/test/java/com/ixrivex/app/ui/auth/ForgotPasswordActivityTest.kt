/*
 * Tests of J7, a forgotten password (ForgotPasswordActivity, ResetPasswordActivity): the image
 * captcha, the code mailed by forgot_password.php, reset_password.php checked with verify_only and
 * then with the new password, after which logging in with the new password works; then the error
 * paths the screens check. Against the stand-in backend.
 */
package com.ixrivex.app.ui.auth

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.ixrivex.app.Backend
import com.ixrivex.app.R
import com.ixrivex.app.finishProxyPage
import com.ixrivex.app.network.ApiClient
import com.ixrivex.app.utils.UserSession
import com.ixrivex.app.waitFor

import java.util.concurrent.FutureTask

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ForgotPasswordActivityTest {

    @Before
    fun startBackend() = Backend.start()

    @Test
    fun resetsThePasswordWithTheMailedCodeThenLogsInWithTheNewOne() {
        val name = "forgot" + System.nanoTime()
        val email = "$name@mail.example"
        registerUser(name, email)
        val login = start(LoginActivity::class.java, Intent())
        login.findViewById<TextView>(R.id.tvForgetPwd).performClick()
        val forgot = start(ForgotPasswordActivity::class.java, shadowOf(login).nextStartedActivity)
        type(forgot, R.id.etEmail, email)
        requestCode(forgot)
        waitFor { !ShadowAlertDialog.getLatestAlertDialog().isShowing }
        assertEquals("验证码已发送到邮箱", ShadowToast.getTextOfLatestToast())
        assertEquals("60s", forgot.findViewById<TextView>(R.id.tvGetCaptcha).text.toString())

        type(forgot, R.id.etCaptcha, Backend.mailedCode(email))
        forgot.findViewById<Button>(R.id.btnVerify).performClick()
        waitFor { forgot.isFinishing }
        val next = shadowOf(forgot).nextStartedActivity
        assertEquals(ResetPasswordActivity::class.java.name, next.component!!.className)
        val reset = start(ResetPasswordActivity::class.java, next)
        type(reset, R.id.etNewPassword, "newpass1")
        type(reset, R.id.etConfirmPassword, "newpass1")
        reset.findViewById<Button>(R.id.btnResetPassword).performClick()
        waitFor { reset.isFinishing }
        assertEquals("密码重置成功！请重新登录", ShadowToast.getTextOfLatestToast())

        // back on the login screen that opened it
        type(login, R.id.etAccount, email)
        type(login, R.id.etPassword, "newpass1")
        login.findViewById<CheckBox>(R.id.cbAgree).isChecked = true
        login.findViewById<Button>(R.id.btnLogin).performClick()
        waitFor { login.isFinishing }
        assertTrue(UserSession.isLoggedIn())
        assertEquals(name, UserSession.getUsername())
    }

    @Test
    fun anUnregisteredEmailOrAWrongCodeGoesNoFurther() {
        val name = "wrongcode" + System.nanoTime()
        registerUser(name, "$name@mail.example")
        val forgot = start(ForgotPasswordActivity::class.java, Intent())
        val email = "nobody" + System.nanoTime() + "@mail.example"
        val verify = forgot.findViewById<Button>(R.id.btnVerify)
        verify.performClick()
        assertEquals("请输入邮箱", forgot.findViewById<EditText>(R.id.etEmail).error)
        type(forgot, R.id.etEmail, email)
        requestCode(forgot)
        waitFor { !ShadowAlertDialog.getLatestAlertDialog().isShowing }
        assertEquals("该邮箱未注册", ShadowToast.getTextOfLatestToast())
        assertNull(Backend.mailedCode(email))
        assertTrue(forgot.findViewById<TextView>(R.id.tvGetCaptcha).isEnabled)

        verify.performClick()
        assertEquals("请输入验证码", forgot.findViewById<EditText>(R.id.etCaptcha).error)
        type(forgot, R.id.etEmail, "$name@mail.example")
        type(forgot, R.id.etCaptcha, "000000")
        verify.performClick()
        waitFor { verify.isEnabled }
        assertEquals("验证码错误：验证码错误或已过期", ShadowToast.getTextOfLatestToast())
        assertFalse(forgot.isFinishing)
        assertNull(shadowOf(forgot).nextStartedActivity)
    }

    @Test
    fun theResetScreenChecksTheNewPasswordAndAWrongCode() {
        val name = "reset" + System.nanoTime()
        registerUser(name, "$name@mail.example")
        val intent = Intent().putExtra("email", "$name@mail.example").putExtra("captcha", "000000")
        val reset = start(ResetPasswordActivity::class.java, intent)
        val button = reset.findViewById<Button>(R.id.btnResetPassword)
        type(reset, R.id.etNewPassword, "12345")
        button.performClick()
        assertEquals("密码至少6位", reset.findViewById<EditText>(R.id.etNewPassword).error)
        type(reset, R.id.etNewPassword, "123456")
        type(reset, R.id.etConfirmPassword, "123465")
        button.performClick()
        assertEquals("两次密码不一致", reset.findViewById<EditText>(R.id.etConfirmPassword).error)
        type(reset, R.id.etConfirmPassword, "123456")
        button.performClick()
        waitFor { button.isEnabled }
        assertEquals("验证码错误或已过期", ShadowToast.getTextOfLatestToast())
        assertFalse(reset.isFinishing)
    }

    private fun <T : Activity> start(type: Class<T>, intent: Intent): T {
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        finishProxyPage(activity)
        return activity
    }

    private fun type(activity: Activity, id: Int, text: String?) = activity.findViewById<EditText>(id).setText(text)

    /** Opens the image captcha dialog and answers it with the digits drawn in its picture. */
    private fun requestCode(activity: Activity) {
        activity.findViewById<TextView>(R.id.tvGetCaptcha).performClick()
        val dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        waitFor { dialog.findViewById<ImageView>(R.id.ivCaptcha).drawable != null }
        dialog.findViewById<EditText>(R.id.etImageCaptcha).setText(Backend.lastCaptchaAnswer())
        dialog.findViewById<Button>(R.id.btnConfirmCaptcha).performClick()
    }

    /** A user with a verified email, registered through the app's ApiClient off the main thread. */
    private fun registerUser(name: String, email: String) {
        val reply = FutureTask {
            ApiClient.sendCaptcha(email)
            ApiClient.register(name, "oldpass1", email, Backend.mailedCode(email))
        }.also { Thread(it).start() }.get()
        assertTrue(reply.message, reply.success)
    }
}
