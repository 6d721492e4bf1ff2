/*
 * Tests of J6, registering (RegisterActivity): the image captcha dialog (captcha.php,
 * verify_captcha.php), the code mailed by send_captcha.php with its 60 s countdown, and
 * register.php, against the stand-in backend; then the error paths the screen checks.
 */
package com.ixrivex.app.ui.auth

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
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

import java.time.Duration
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
class RegisterActivityTest {

    @Before
    fun startBackend() = Backend.start()

    @Test
    fun registersWithTheImageCaptchaAndTheMailedCodeAndIsLoggedIn() {
        val name = "reg" + System.nanoTime()
        val email = "$name@mail.example"
        val reg = start()
        type(reg, R.id.etUsername, name)
        type(reg, R.id.etEmail, email)
        val getCode = reg.findViewById<TextView>(R.id.tvGetCaptcha)
        getCode.performClick()
        val dialog = captchaDialog()
        dialog.findViewById<EditText>(R.id.etImageCaptcha).setText(Backend.lastCaptchaAnswer())
        dialog.findViewById<Button>(R.id.btnConfirmCaptcha).performClick()
        waitFor { !dialog.isShowing }
        assertEquals("验证码已发送到邮箱", ShadowToast.getTextOfLatestToast())
        assertEquals("60s", getCode.text.toString())
        assertFalse(getCode.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58))
        assertTrue(getCode.text.matches(Regex("[1-3]s")))
        getCode.performClick()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() === dialog)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("获取验证码", getCode.text.toString())
        assertTrue(getCode.isEnabled)

        type(reg, R.id.etCaptcha, Backend.mailedCode(email))
        type(reg, R.id.etPassword, "secret1")
        type(reg, R.id.etConfirmPassword, "secret1")
        reg.findViewById<CheckBox>(R.id.cbAgree).isChecked = true
        reg.findViewById<Button>(R.id.btnRegister).performClick()
        waitFor { reg.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(reg).resultCode)
        assertEquals("注册成功！欢迎 $name", ShadowToast.getTextOfLatestToast())
        assertTrue(UserSession.isLoggedIn())
        assertEquals(name, UserSession.getNickname())
        assertEquals(email, UserSession.getEmail())
    }

    @Test
    fun aWrongImageCaptchaMailsNothingAndARegisteredEmailClosesTheDialog() {
        val taken = "taken" + System.nanoTime() + "@mail.example"
        val fresh = "fresh" + System.nanoTime() + "@mail.example"
        registerUserWithEmail(taken)
        val reg = start()
        type(reg, R.id.etEmail, fresh)
        reg.findViewById<TextView>(R.id.tvGetCaptcha).performClick()
        val dialog = captchaDialog()
        val image = dialog.findViewById<ImageView>(R.id.ivCaptcha)
        val answer = dialog.findViewById<EditText>(R.id.etImageCaptcha)
        val confirm = dialog.findViewById<Button>(R.id.btnConfirmCaptcha)

        confirm.performClick()
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast())
        val firstImage = image.drawable
        answer.setText("x" + Backend.lastCaptchaAnswer())
        confirm.performClick()
        waitFor { image.drawable !== firstImage }
        assertEquals("图形验证码错误", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        assertTrue(confirm.isEnabled)
        assertNull(Backend.mailedCode(fresh))

        type(reg, R.id.etEmail, taken)
        answer.setText(Backend.lastCaptchaAnswer())
        confirm.performClick()
        waitFor { !dialog.isShowing }
        assertEquals("该邮箱已注册", ShadowToast.getTextOfLatestToast())
        assertEquals("获取验证码", reg.findViewById<TextView>(R.id.tvGetCaptcha).text.toString())
    }

    @Test
    fun checksTheFormInOrderAndRejectsAWrongMailedCode() {
        val name = "form" + System.nanoTime()
        val reg = start()
        val button = reg.findViewById<Button>(R.id.btnRegister)
        type(reg, R.id.etUsername, name)
        type(reg, R.id.etEmail, "$name@mail.example")
        button.performClick()
        assertEquals("请输入验证码", reg.findViewById<EditText>(R.id.etCaptcha).error)
        type(reg, R.id.etCaptcha, "123456")
        type(reg, R.id.etPassword, "12345")
        button.performClick()
        assertEquals("密码至少6位", reg.findViewById<EditText>(R.id.etPassword).error)
        type(reg, R.id.etPassword, "123456")
        type(reg, R.id.etConfirmPassword, "123457")
        button.performClick()
        assertEquals("两次密码不一致", reg.findViewById<EditText>(R.id.etConfirmPassword).error)
        type(reg, R.id.etConfirmPassword, "123456")
        button.performClick()
        assertEquals("请先阅读并同意用户协议", ShadowToast.getTextOfLatestToast())

        reg.findViewById<CheckBox>(R.id.cbAgree).isChecked = true
        button.performClick()
        assertFalse(button.isEnabled)
        waitFor { button.isEnabled }
        assertEquals("邮箱验证码错误", ShadowToast.getTextOfLatestToast())
        assertFalse(reg.isFinishing)
        assertFalse(UserSession.isLoggedIn())
    }

    private fun start(): RegisterActivity {
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        finishProxyPage(activity)
        return activity
    }

    private fun type(activity: Activity, id: Int, text: String?) = activity.findViewById<EditText>(id).setText(text)

    /** The image captcha dialog, once its picture has been fetched. */
    private fun captchaDialog(): AlertDialog {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        waitFor { dialog.findViewById<ImageView>(R.id.ivCaptcha).drawable != null }
        return dialog
    }

    /** A user with a verified email, registered through the app's ApiClient off the main thread. */
    private fun registerUserWithEmail(email: String) {
        val reply = FutureTask {
            ApiClient.sendCaptcha(email)
            ApiClient.register(email.substringBefore('@'), "secret1", email, Backend.mailedCode(email))
        }.also { Thread(it).start() }.get()
        assertTrue(reply.message, reply.success)
    }
}
