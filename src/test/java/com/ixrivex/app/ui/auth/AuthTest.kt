/*
 * Tests of the account screens against the stand-in backend (stubs/): J5 logging in
 * (LoginActivity, login.php, AgreementDialog), J6 registering (RegisterActivity: image captcha,
 * the code mailed by send_captcha.php, its 60 s countdown, register.php) and J7 a forgotten
 * password (ForgotPasswordActivity, ResetPasswordActivity: forgot_password.php, reset_password.php
 * with verify_only, then with the new password); each followed by the error paths it checks.
 */
package com.ixrivex.app.ui.auth

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.ixrivex.app.Backend
import com.ixrivex.app.MainActivity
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Every test runs under Robolectric against Backend. Each test builds its account names from a
 * prefix plus System.nanoTime(), so a name is never one the backend has already registered.
 */
@RunWith(RobolectricTestRunner::class)
class AuthTest {

    /**
     * Backend.start() runs before each test method, so the backend is up before any activity sends
     * a request.
     */
    @Before
    fun startBackend() = Backend.start()

    @Test
    fun loginFromTheMeTabShowsTheNicknameOnTheCard() {
        val name = "login" + System.nanoTime()
        // An empty email makes registerUser skip the mailed code and register with an empty code.
        // The account can then log in only by its name.
        registerUser(name, "")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().findViewById<View>(R.id.tabProfile).performClick()
        // The profile tab's views appear only after the tab click has been handled, so the test
        // waits for tvNickname before reading it. With nobody logged in, it reads "点击登录" (tap to
        // log in).
        waitFor { main.get().findViewById<TextView>(R.id.tvNickname) != null }
        assertEquals("点击登录", main.get().findViewById<TextView>(R.id.tvNickname).text.toString())

        main.get().findViewById<View>(R.id.cardUserInfo).performClick()
        // The user card starts LoginActivity. start() builds it from the very intent MainActivity
        // fired, so any extras reach it unchanged.
        val login = start(LoginActivity::class.java, shadowOf(main.get()).nextStartedActivity)
        logIn(login, name, "secret1")
        waitFor { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertEquals("登录成功！欢迎 $name", ShadowToast.getTextOfLatestToast())
        // The nickname and ID are checked only after a pause and resume, once MainActivity has
        // shown the new session. The regex needs a positive number with no leading zero: "ID: 12"
        // matches, but "ID: 0" and "ID: 012" do not.
        main.pause().resume()
        assertEquals(name, main.get().findViewById<TextView>(R.id.tvNickname).text.toString())
        assertTrue(main.get().findViewById<TextView>(R.id.tvUserId).text.matches(Regex("ID: [1-9]\\d*")))
    }

    @Test
    fun loginChecksFieldsAndAgreementFirstAndReportsAWrongPassword() {
        val name = "wrongpw" + System.nanoTime()
        registerUser(name, "")
        val login = start(LoginActivity::class.java)
        val button = login.findViewById<Button>(R.id.btnLogin)
        button.performClick()
        assertEquals("请输入账号", login.findViewById<EditText>(R.id.etAccount).error)
        type(login, R.id.etAccount, name)
        // Three spaces count as no password and set the same field error as an empty field would.
        type(login, R.id.etPassword, "   ")
        button.performClick()
        assertEquals("请输入密码", login.findViewById<EditText>(R.id.etPassword).error)
        type(login, R.id.etPassword, "secret2")
        button.performClick()
        assertEquals("请先阅读并同意用户协议", ShadowToast.getTextOfLatestToast())
        assertTrue(button.isEnabled)

        // The account was registered with "secret1", so "secret2" reaches the server and is
        // refused there.
        logIn(login, name, "secret2")
        // While the request is in flight the button is disabled. The reply re-enables it, restores
        // the "登录" label, and leaves both the activity and the session untouched.
        assertFalse(button.isEnabled)
        waitFor { button.isEnabled }
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast())
        assertEquals("登录", button.text.toString())
        assertFalse(login.isFinishing || UserSession.isLoggedIn())
    }

    @Test
    fun agreementLinksShowTheDisclaimerAndThePrivacyPolicy() {
        val login = start(LoginActivity::class.java)
        // Each pair is a link view and the string resource its dialog must show as the title.
        for ((link, title) in listOf(R.id.tvDisclaimer to R.string.disclaimer_title, R.id.tvPrivacy to R.string.privacy_title)) {
            login.findViewById<TextView>(link).performClick()
            // The latest dialog is the one the link click just opened. Closing it through
            // btnDialogClose must dismiss it before the next link is tried.
            val dialog: Dialog = ShadowDialog.getLatestDialog()
            assertEquals(login.getString(title), dialog.findViewById<TextView>(R.id.tvDialogTitle).text.toString())
            assertTrue(dialog.findViewById<TextView>(R.id.tvDialogContent).text.isNotBlank())
            dialog.findViewById<Button>(R.id.btnDialogClose).performClick()
            assertFalse(dialog.isShowing)
        }
    }

    @Test
    fun registersWithTheImageCaptchaAndTheMailedCodeAndIsLoggedIn() {
        val name = "reg" + System.nanoTime()
        val email = "$name@mail.example"
        val login = start(LoginActivity::class.java)
        login.findViewById<TextView>(R.id.tvRegisterLink).performClick()
        val reg = start(RegisterActivity::class.java, shadowOf(login).nextStartedActivity)
        type(reg, R.id.etUsername, name)
        type(reg, R.id.etEmail, email)
        // requestCode answers the image captcha with the digits the backend drew. The dialog
        // closes once the backend has mailed the email code.
        val dialog = requestCode(reg)
        waitFor { !dialog.isShowing }
        assertEquals("验证码已发送到邮箱", ShadowToast.getTextOfLatestToast())
        val getCode = reg.findViewById<TextView>(R.id.tvGetCaptcha)
        assertEquals("60s", getCode.text.toString())
        // The main looper clock is advanced 58 s into the 60 s countdown, so the label should read
        // about "2s". The regex accepts 1 to 3 to allow for when the first tick was posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58))
        assertTrue(getCode.text.matches(Regex("[1-3]s")))
        // A tap during the countdown opens no new captcha dialog, so the latest alert dialog is
        // still the first one.
        getCode.performClick()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() === dialog)
        // Three more seconds take the total to 61 s, past the 60 s countdown. The label then
        // returns to "获取验证码" and the view is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("获取验证码", getCode.text.toString())
        assertTrue(getCode.isEnabled)

        // Backend.mailedCode gives the code sent to this address by send_captcha.php.
        type(reg, R.id.etCaptcha, Backend.mailedCode(email))
        type(reg, R.id.etPassword, "secret1")
        type(reg, R.id.etConfirmPassword, "secret1")
        reg.findViewById<CheckBox>(R.id.cbAgree).isChecked = true
        reg.findViewById<Button>(R.id.btnRegister).performClick()
        waitFor { reg.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(reg).resultCode)
        assertEquals("注册成功！欢迎 $name", ShadowToast.getTextOfLatestToast())
        // A successful registration also logs the user in. The session then holds the typed name
        // as the nickname and the typed email.
        assertTrue(UserSession.isLoggedIn())
        assertEquals(name, UserSession.getNickname())
        assertEquals(email, UserSession.getEmail())
    }

    @Test
    fun aWrongImageCaptchaMailsNothingAndARegisteredEmailClosesTheDialog() {
        val taken = "taken" + System.nanoTime()
        val fresh = "fresh" + System.nanoTime() + "@mail.example"
        registerUser(taken, "$taken@mail.example")
        val reg = start(RegisterActivity::class.java)
        type(reg, R.id.etEmail, fresh)
        // Only the email is filled in here. The captcha dialog opens without a username.
        reg.findViewById<TextView>(R.id.tvGetCaptcha).performClick()
        val dialog = captchaDialog()
        val image = dialog.findViewById<ImageView>(R.id.ivCaptcha)
        val answer = dialog.findViewById<EditText>(R.id.etImageCaptcha)
        val confirm = dialog.findViewById<Button>(R.id.btnConfirmCaptcha)
        confirm.performClick()
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast())
        // The first picture is kept so the test can tell when a refreshed one replaces it.
        val firstImage = image.drawable
        // Prefixing "x" makes the answer wrong whatever digits were drawn.
        answer.setText("x" + Backend.lastCaptchaAnswer())
        confirm.performClick()
        // A wrong answer loads a new picture, so the drawable object changes. The dialog stays
        // open with confirm enabled, and no code is mailed to the fresh address.
        waitFor { image.drawable !== firstImage }
        assertEquals("图形验证码错误", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing && confirm.isEnabled)
        assertNull(Backend.mailedCode(fresh))

        // The email field is changed while the dialog is still open. The next confirm sends the
        // address the field holds at that moment.
        type(reg, R.id.etEmail, "$taken@mail.example")
        // lastCaptchaAnswer now matches the refreshed picture.
        answer.setText(Backend.lastCaptchaAnswer())
        confirm.performClick()
        waitFor { !dialog.isShowing }
        // A registered address closes the dialog with "该邮箱已注册" (email already registered). No
        // countdown starts, so the label keeps "获取验证码".
        assertEquals("该邮箱已注册", ShadowToast.getTextOfLatestToast())
        assertEquals("获取验证码", reg.findViewById<TextView>(R.id.tvGetCaptcha).text.toString())
    }

    @Test
    fun registerChecksTheFormAndRejectsAWrongMailedCode() {
        val name = "form" + System.nanoTime()
        val reg = start(RegisterActivity::class.java)
        val button = reg.findViewById<Button>(R.id.btnRegister)
        type(reg, R.id.etUsername, name)
        type(reg, R.id.etEmail, "$name@mail.example")
        // "123456" is typed as the email code so that the form passes its local checks. No code
        // was ever mailed for this address, so only the server can judge it.
        type(reg, R.id.etCaptcha, "123456")
        // Five characters fail the six-character minimum, which is reported on the password field
        // itself.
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
        // With every local check passed, the request goes out and the server rejects the code. The
        // button comes back, the screen stays open and nobody is logged in.
        button.performClick()
        waitFor { button.isEnabled }
        assertEquals("邮箱验证码错误", ShadowToast.getTextOfLatestToast())
        assertFalse(reg.isFinishing || UserSession.isLoggedIn())
    }

    @Test
    fun resetsAForgottenPasswordWithTheMailedCodeThenLogsInWithTheNewOne() {
        val name = "forgot" + System.nanoTime()
        val email = "$name@mail.example"
        // The user has an email, so registerUser first asks for a mailed code and then registers
        // with it.
        registerUser(name, email)
        val login = start(LoginActivity::class.java)
        login.findViewById<TextView>(R.id.tvForgetPwd).performClick()
        val forgot = start(ForgotPasswordActivity::class.java, shadowOf(login).nextStartedActivity)
        type(forgot, R.id.etEmail, email)
        // The forgot-password screen uses the same image captcha dialog before forgot_password.php
        // mails a code.
        val dialog = requestCode(forgot)
        waitFor { !dialog.isShowing }
        assertEquals("60s", forgot.findViewById<TextView>(R.id.tvGetCaptcha).text.toString())

        // The code is read after the reset request, for the same address.
        type(forgot, R.id.etCaptcha, Backend.mailedCode(email))
        // Verifying finishes the forgot screen and starts ResetPasswordActivity, whose intent is
        // taken from the finished activity.
        forgot.findViewById<Button>(R.id.btnVerify).performClick()
        waitFor { forgot.isFinishing }
        val reset = start(ResetPasswordActivity::class.java, shadowOf(forgot).nextStartedActivity)
        val button = reset.findViewById<Button>(R.id.btnResetPassword)
        type(reset, R.id.etNewPassword, "newpass1")
        type(reset, R.id.etConfirmPassword, "newpass2")
        button.performClick()
        // The two different new passwords stop the reset on the confirm field, before any request
        // is sent.
        assertEquals("两次密码不一致", reset.findViewById<EditText>(R.id.etConfirmPassword).error)
        type(reset, R.id.etConfirmPassword, "newpass1")
        button.performClick()
        waitFor { reset.isFinishing }
        assertEquals("密码重置成功！请重新登录", ShadowToast.getTextOfLatestToast())

        // back on the login screen that opened it
        logIn(login, email, "newpass1")
        waitFor { login.isFinishing }
        assertEquals(name, UserSession.getUsername())
    }

    @Test
    fun forgotPasswordStopsAtAnUnregisteredEmailOrAWrongCode() {
        val name = "wrongcode" + System.nanoTime()
        registerUser(name, "$name@mail.example")
        val forgot = start(ForgotPasswordActivity::class.java)
        val nobody = "nobody" + System.nanoTime() + "@mail.example"
        type(forgot, R.id.etEmail, nobody)
        // For an address that is not registered, the dialog closes with "该邮箱未注册" (email not
        // registered). No code is mailed and no countdown starts, so tvGetCaptcha stays enabled.
        val dialog = requestCode(forgot)
        waitFor { !dialog.isShowing }
        assertEquals("该邮箱未注册", ShadowToast.getTextOfLatestToast())
        assertNull(Backend.mailedCode(nobody))
        assertTrue(forgot.findViewById<TextView>(R.id.tvGetCaptcha).isEnabled)

        val verify = forgot.findViewById<Button>(R.id.btnVerify)
        // An empty code is rejected on the field before any request.
        verify.performClick()
        assertEquals("请输入验证码", forgot.findViewById<EditText>(R.id.etCaptcha).error)
        type(forgot, R.id.etEmail, "$name@mail.example")
        // "000000" was never mailed for a reset. The server's reason is shown after the "验证码错误："
        // prefix, and no ResetPasswordActivity is started.
        type(forgot, R.id.etCaptcha, "000000")
        verify.performClick()
        waitFor { verify.isEnabled }
        assertEquals("验证码错误：验证码错误或已过期", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(forgot).nextStartedActivity)
    }

    @Test
    fun aProxyPageThatFailedToLoadIsNotReportedAsReady() {
        // This activity is built directly rather than through start(), so finishProxyPage is not
        // applied. The test drives the WebViewClient callbacks itself.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val webView = login.findViewById<WebView>(R.id.webViewProxy)
        val client = shadowOf(webView).webViewClient
        val url = "https://app.backend.example/login.php"
        // onReceivedError comes before onPageFinished for the same URL. The finish must then not
        // count as ready, and the toast carries the error description.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url)
        client.onPageFinished(webView, url)
        assertEquals("网络初始化失败: 页面加载失败: net::ERR_NAME_NOT_RESOLVED，请检查网络后重试", ShadowToast.getTextOfLatestToast())
    }

    /**
     * The intent defaults to an empty one. Each started screen is handed to finishProxyPage before
     * the test touches it.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent = Intent()): T {
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        finishProxyPage(activity)
        return activity
    }

    /**
     * text is nullable because Backend.mailedCode can return null, and the value is passed
     * straight to setText.
     */
    private fun type(activity: Activity, id: Int, text: String?) = activity.findViewById<EditText>(id).setText(text)

    /**
     * logIn always ticks the agreement, so it is only used where the test wants to get past the
     * agreement check.
     */
    private fun logIn(activity: Activity, account: String, password: String) {
        type(activity, R.id.etAccount, account)
        type(activity, R.id.etPassword, password)
        activity.findViewById<CheckBox>(R.id.cbAgree).isChecked = true
        activity.findViewById<Button>(R.id.btnLogin).performClick()
    }

    /** The image captcha dialog, once its picture has been fetched. */
    private fun captchaDialog(): AlertDialog {
        // The latest alert dialog is the captcha dialog just opened. Its picture arrives later, so
        // the helper waits until ivCaptcha has a drawable.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        waitFor { dialog.findViewById<ImageView>(R.id.ivCaptcha).drawable != null }
        return dialog
    }

    /** Opens the image captcha dialog and answers it with the digits drawn in its picture. */
    private fun requestCode(activity: Activity): AlertDialog {
        activity.findViewById<TextView>(R.id.tvGetCaptcha).performClick()
        val dialog = captchaDialog()
        dialog.findViewById<EditText>(R.id.etImageCaptcha).setText(Backend.lastCaptchaAnswer())
        dialog.findViewById<Button>(R.id.btnConfirmCaptcha).performClick()
        return dialog
    }

    /** A user (with a verified email unless it is empty), registered through ApiClient off the main thread. */
    private fun registerUser(name: String, email: String) {
        // The calls run on a separate thread, and get() blocks the test until they finish. A
        // failure inside them is rethrown by get() wrapped in an ExecutionException.
        val reply = FutureTask {
            if (email.isNotEmpty()) ApiClient.sendCaptcha(email)
            ApiClient.register(name, "secret1", email, if (email.isEmpty()) "" else Backend.mailedCode(email))
        }.also { Thread(it).start() }.get()
        // The assertion message is the server's reply message, so a failed registration says why.
        assertTrue(reply.message, reply.success)
    }
}
