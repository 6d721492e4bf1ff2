/*
 * Runs the sign-up screen: the user passes an image captcha, receives an email code, fills in the
 * form and registers, with every API request going through WebViewProxy over a hidden WebView.
 * Tapping the get-code link opens a dialog that downloads the captcha image on a background
 * thread. The dialog checks the typed answer with verify_captcha.php and only then asks
 * send_captcha.php to mail a code. A successful send starts a 60-second countdown, driven by a
 * main-thread Handler, that keeps the link disabled. Registration checks the fields in a fixed
 * order, posts register.php and, when the reply carries a data object, logs the user in through
 * UserSession before finishing.
 */
package com.ixrivex.app.ui.auth

import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.ixrivex.app.R
import com.ixrivex.app.network.WebViewProxy
import com.ixrivex.app.utils.AgreementDialog
import com.ixrivex.app.utils.UserSession

import org.json.JSONObject

import java.net.HttpURLConnection
import java.net.URL

/**
 * 注册页面
 * 
 * 功能：
 * - 图形验证码验证
 * - 同意用户协议和免责声明
 */
class RegisterActivity : AppCompatActivity() {

    private lateinit var etUsername: EditText
    private lateinit var etEmail: EditText
    private lateinit var etCaptcha: EditText
    private lateinit var etPassword: EditText
    private lateinit var etConfirmPassword: EditText
    private lateinit var btnRegister: Button
    private lateinit var tvLoginLink: TextView
    private lateinit var tvGetCaptcha: TextView
    private lateinit var tvDisclaimer: TextView
    private lateinit var tvPrivacy: TextView
    private lateinit var cbAgree: CheckBox
    private lateinit var ivBack: View

    /**
     * Seconds left before the get-code link is usable again. A successful send sets it to 60, and
     * each updateCaptchaButton tick decrements it; the link is re-enabled on the tick that finds
     * it at 0.
     */
    private var captchaCountdown = 0
    /**
     * Bound to the main looper so countdown ticks run on the UI thread and can touch views.
     * onDestroy removes every pending tick from it.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Hidden WebView handed to WebViewProxy, which carries the requests made by this screen.
     */
    private lateinit var webView: WebView
    
    override fun onDestroy() {
        super.onDestroy()
        // Passing null drops all pending callbacks and messages. This stops the countdown chain so
        // no tick touches views after the activity is destroyed.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        // 初始化会话管理
        UserSession.init(this)

        // 设置状态栏
        window.statusBarColor = Color.WHITE
        // Dark status-bar icons keep them visible on the white status bar set just above.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        // Order matters: initViews must assign the lateinit fields before initWebView and
        // setupListeners read them.
        initViews()
        initWebView()
        setupListeners()
    }

    private fun initViews() {
        etUsername = findViewById(R.id.etUsername)
        etEmail = findViewById(R.id.etEmail)
        etCaptcha = findViewById(R.id.etCaptcha)
        etPassword = findViewById(R.id.etPassword)
        etConfirmPassword = findViewById(R.id.etConfirmPassword)
        btnRegister = findViewById(R.id.btnRegister)
        tvLoginLink = findViewById(R.id.tvLoginLink)
        tvGetCaptcha = findViewById(R.id.tvGetCaptcha)
        tvDisclaimer = findViewById(R.id.tvDisclaimer)
        tvPrivacy = findViewById(R.id.tvPrivacy)
        cbAgree = findViewById(R.id.cbAgree)
        ivBack = findViewById(R.id.ivBack)
        
        // WebView 代理
        webView = findViewById(R.id.webViewProxy)
    }

    private fun setupListeners() {
        ivBack.setOnClickListener {
            finish()
        }

        // Opens the login screen and finishes this one, so pressing back does not return to the
        // registration form.
        tvLoginLink.setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }

        tvGetCaptcha.setOnClickListener {
            // Only opens the dialog when the link is enabled, which is not the case while a send
            // is pending or the countdown is running.
            if (tvGetCaptcha.isEnabled) {
                showCaptchaDialog()
            }
        }

        // 查看免责声明
        tvDisclaimer.setOnClickListener {
            AgreementDialog.showDisclaimer(this)
        }

        // 查看隐私政策
        tvPrivacy.setOnClickListener {
            AgreementDialog.showPrivacy(this)
        }

        btnRegister.setOnClickListener {
            performRegister()
        }
    }

    /**
     * Set true when WebViewProxy reports ready, and set false when it reports an init error.
     */
    private var webViewReady = false

    /**
     * 初始化 WebView（隐藏，仅作为代理）
     */
    private fun initWebView() {
        // Kept out of the layout; the WebView only carries requests.
        webView.visibility = View.GONE
        
        // 初始化 WebViewProxy
        WebViewProxy.init(webView, object : WebViewProxy.ReadyCallback {
            override fun onReady() {
                webViewReady = true
            }
            
            override fun onError(message: String) {
                webViewReady = false
            }
        })
    }

    /**
     * Requests an email code using only the email, without the image-captcha step. The link is
     * disabled up front so a second tap cannot send twice. It is re-enabled only on error, because
     * on success the countdown takes over the link state.
     */
    private fun sendCaptcha() {
        val email = etEmail.text.toString().trim()

        if (email.isEmpty()) {
            etEmail.error = "请输入邮箱"
            etEmail.requestFocus()
            return
        }

        tvGetCaptcha.isEnabled = false

        val params = JSONObject()
        params.put("email", email)
        
        WebViewProxy.post("send_captcha.php", params, object : WebViewProxy.ApiCallback {
            override fun onSuccess(data: JSONObject) {
                Toast.makeText(this@RegisterActivity, "验证码已发送到邮箱", Toast.LENGTH_SHORT).show()
                // Starts the countdown. The first tick shows "60s", then 59 down to 1, and the
                // link returns on the tick where the value is 0, about 60 seconds later.
                captchaCountdown = 60
                updateCaptchaButton()
            }

            override fun onError(message: String) {
                tvGetCaptcha.isEnabled = true
                Toast.makeText(this@RegisterActivity, message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Each call shows the current count, decrements it and reschedules itself one second later.
     * For example, starting from 2 it shows "2s", then "1s", then restores the label and enables
     * the link.
     */
    private fun updateCaptchaButton() {
        if (captchaCountdown > 0) {
            tvGetCaptcha.isEnabled = false
            tvGetCaptcha.text = "${captchaCountdown}s"
            captchaCountdown--
            handler.postDelayed({ updateCaptchaButton() }, 1000)
        } else {
            tvGetCaptcha.text = "获取验证码"
            tvGetCaptcha.isEnabled = true
        }
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, putting the error and
     * focus on that field. The order is: username, email, code, password present, password at
     * least 6 characters, confirmation present and equal, and finally the agreement checkbox.
     */
    private fun performRegister() {
        val username = etUsername.text.toString().trim()
        val email = etEmail.text.toString().trim()
        val captcha = etCaptcha.text.toString().trim()
        // Trimmed, so leading or trailing spaces neither count toward the 6-character minimum nor
        // get sent.
        val password = etPassword.text.toString().trim()
        val confirmPassword = etConfirmPassword.text.toString().trim()

        if (username.isEmpty()) {
            etUsername.error = "请输入用户名"
            etUsername.requestFocus()
            return
        }

        if (email.isEmpty()) {
            etEmail.error = "请输入邮箱"
            etEmail.requestFocus()
            return
        }

        if (captcha.isEmpty()) {
            etCaptcha.error = "请输入验证码"
            etCaptcha.requestFocus()
            return
        }

        if (password.isEmpty()) {
            etPassword.error = "请设置密码"
            etPassword.requestFocus()
            return
        }

        if (password.length < 6) {
            etPassword.error = "密码至少6位"
            etPassword.requestFocus()
            return
        }

        if (confirmPassword.isEmpty()) {
            etConfirmPassword.error = "请确认密码"
            etConfirmPassword.requestFocus()
            return
        }

        if (password != confirmPassword) {
            etConfirmPassword.error = "两次密码不一致"
            etConfirmPassword.requestFocus()
            return
        }

        // 检查是否同意用户协议
        if (!cbAgree.isChecked) {
            // The agreement check comes last, so field errors appear before this toast.
            Toast.makeText(this, "请先阅读并同意用户协议", Toast.LENGTH_SHORT).show()
            return
        }

        // Disabled until the request returns so repeated taps do not post twice; both callbacks
        // restore it.
        btnRegister.isEnabled = false
        btnRegister.text = "注册中..."

        val params = JSONObject()
        params.put("username", username)
        params.put("email", email)
        params.put("password", password)
        params.put("captcha", captcha)

        WebViewProxy.post("register.php", params, object : WebViewProxy.ApiCallback {
            override fun onSuccess(data: JSONObject) {
                btnRegister.isEnabled = true
                btnRegister.text = "注册"
                
                // 注册成功，直接登录
                val userData = data.optJSONObject("data")
                // With a data object, the user is logged in directly and RESULT_OK is set for the
                // caller. Without one, only a prompt to log in is shown and no result is set.
                // Missing keys fall back to the defaults above, e.g. user_id -1 and gender hidden.
                if (userData != null) {
                    val user = mapOf(
                        "user_id" to userData.optInt("user_id", -1),
                        "username" to userData.optString("username", ""),
                        "nickname" to userData.optString("nickname", ""),
                        "email" to userData.optString("email", ""),
                        "bio" to userData.optString("bio", ""),
                        "gender" to userData.optString("gender", "hidden"),
                        "points" to userData.optInt("points", 0),
                        "balance" to userData.optDouble("balance", 0.0),
                        "created_at" to userData.optString("created_at", "")
                    )
                    UserSession.login(user)
                    // The greeting falls back to 用户 only when the nickname key is absent; an empty
                    // nickname string is shown as empty.
                    Toast.makeText(this@RegisterActivity, "注册成功！欢迎 ${userData.optString("nickname", "用户")}", Toast.LENGTH_SHORT).show()
                    setResult(RESULT_OK)
                } else {
                    Toast.makeText(this@RegisterActivity, "注册成功！请登录", Toast.LENGTH_SHORT).show()
                }
                // Runs in both branches, so a successful registration always leaves this screen.
                finish()
            }

            override fun onError(message: String) {
                btnRegister.isEnabled = true
                btnRegister.text = "注册"
                Toast.makeText(this@RegisterActivity, message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    // ==================== 图片验证码功能 ====================

    // 当前验证码
    private var currentCaptchaCode = ""

    /**
     * 显示图片验证码对话框
     */
    private fun showCaptchaDialog() {
        // A new dialog is built on each open. The nested loadCaptcha and the button listeners
        // capture this dialog's views, so refreshes update the image shown in this dialog.
        val dialogView = LayoutInflater.from(this)
            .inflate(R.layout.dialog_image_captcha, null)

        val ivCaptcha = dialogView.findViewById<ImageView>(R.id.ivCaptcha)
        val etImageCaptcha = dialogView.findViewById<EditText>(R.id.etImageCaptcha)
        val btnRefresh = dialogView.findViewById<Button>(R.id.btnRefreshCaptcha)
        val btnConfirm = dialogView.findViewById<Button>(R.id.btnConfirmCaptcha)

        val dialog = AlertDialog.Builder(this)
            .setTitle("图形验证码")
            .setView(dialogView)
            .setCancelable(true)
            .create()

        // 加载验证码图片
        fun loadCaptcha() {
            // The timestamp query parameter makes each request URL unique, so a cached image is
            // not reused.
            val url = "https://app-server.example/captcha.php?t=${System.currentTimeMillis()}"
            // Network I/O runs on a plain thread because Android forbids it on the main thread;
            // results are handed back through runOnUiThread.
            Thread {
                try {
                    val urlConn = URL(url).openConnection() as HttpURLConnection
                    urlConn.connectTimeout = 10000
                    urlConn.readTimeout = 10000
                    // decodeStream returns null when the bytes cannot be decoded as an image.
                    val bitmap = try {
                        urlConn.inputStream.use { BitmapFactory.decodeStream(it) }
                    } finally {
                        urlConn.disconnect()
                    }

                    runOnUiThread {
                        ivCaptcha.setImageBitmap(bitmap)
                        // Clears the previous answer so it is not submitted against the new image.
                        etImageCaptcha.text?.clear()
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        // Any failure, including a connect or read timeout after 10 seconds, only
                        // shows a toast; the dialog stays open for a retry.
                        Toast.makeText(this, "加载验证码失败，请重试", Toast.LENGTH_SHORT).show()
                    }
                }
            }.start()
        }

        loadCaptcha()

        // 刷新按钮
        btnRefresh.setOnClickListener {
            loadCaptcha()
        }

        // 确定按钮
        btnConfirm.setOnClickListener {
            val imageCaptcha = etImageCaptcha.text.toString().trim()
            // Empty answers are rejected here, before any request is made.
            if (imageCaptcha.isEmpty()) {
                Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The dialog's views are passed along so later steps can reset the button or reload
            // the image in this same dialog.
            verifyAndSendCaptcha(imageCaptcha, dialog, btnConfirm, ivCaptcha, etImageCaptcha)
        }

        dialog.show()
    }

    /**
     * 验证图形验证码并发送邮箱验证码
     */
    private fun verifyAndSendCaptcha(
        imageCaptcha: String,
        dialog: AlertDialog,
        btnConfirm: Button,
        ivCaptcha: ImageView,
        etImageCaptcha: EditText
    ) {
        // Read at confirm time. With no email, the dialog stays open and the error is set on the
        // form field behind it.
        val email = etEmail.text.toString().trim()

        if (email.isEmpty()) {
            etEmail.error = "请输入邮箱"
            etEmail.requestFocus()
            return
        }

        // Disabled for the whole verify-then-send chain; every failure path re-enables it.
        btnConfirm.isEnabled = false
        btnConfirm.text = "验证中..."

        val verifyParams = JSONObject()
        verifyParams.put("captcha", imageCaptcha)

        // The image answer is checked first, and only a success goes on to mail the code, so a
        // wrong answer never triggers an email.
        WebViewProxy.post("verify_captcha.php", verifyParams, object : WebViewProxy.ApiCallback {
            override fun onSuccess(data: JSONObject) {
                sendEmailCaptcha(email, dialog, btnConfirm, ivCaptcha, etImageCaptcha)
            }

            override fun onError(message: String) {
                btnConfirm.isEnabled = true
                btnConfirm.text = "确定"
                Toast.makeText(this@RegisterActivity, message, Toast.LENGTH_SHORT).show()
                // After a wrong answer, a fresh image is loaded and the input is cleared.
                refreshCaptchaImage(ivCaptcha, etImageCaptcha)
            }
        })
    }

    /**
     * 发送邮箱验证码
     */
    private fun sendEmailCaptcha(
        email: String,
        dialog: AlertDialog,
        btnConfirm: Button,
        ivCaptcha: ImageView,
        etImageCaptcha: EditText
    ) {
        // The new label shows that the second request of the chain is running.
        btnConfirm.isEnabled = false
        btnConfirm.text = "发送中..."

        val params = JSONObject()
        params.put("email", email)

        WebViewProxy.post("send_captcha.php", params, object : WebViewProxy.ApiCallback {
            override fun onSuccess(data: JSONObject) {
                // The dialog closes and the countdown starts only once the send is confirmed.
                dialog.dismiss()
                btnConfirm.isEnabled = true
                btnConfirm.text = "确定"
                Toast.makeText(this@RegisterActivity, "验证码已发送到邮箱", Toast.LENGTH_SHORT).show()
                captchaCountdown = 60
                updateCaptchaButton()
            }

            override fun onError(message: String) {
                btnConfirm.isEnabled = true
                btnConfirm.text = "确定"
                Toast.makeText(this@RegisterActivity, message, Toast.LENGTH_SHORT).show()
                
                // An already-registered email closes the dialog, since retrying with a new image
                // cannot help. Other errors keep the dialog open and load a new image. The check
                // is a substring match on the server's message.
                if (message.contains("已注册") || message.contains("已被注册")) {
                    dialog.dismiss()
                } else {
                    refreshCaptchaImage(ivCaptcha, etImageCaptcha)
                }
            }
        })
    }

    /**
     * 刷新验证码图片
     */
    private fun refreshCaptchaImage(ivCaptcha: ImageView, etImageCaptcha: EditText) {
        // Performs the same download as the dialog's loadCaptcha, but takes the target views as
        // parameters so the verify and send callbacks can reload the image.
        val url = "https://app-server.example/captcha.php?t=${System.currentTimeMillis()}"
        Thread {
            try {
                val urlConn = URL(url).openConnection() as HttpURLConnection
                urlConn.connectTimeout = 10000
                urlConn.readTimeout = 10000
                val bitmap = try {
                    urlConn.inputStream.use { BitmapFactory.decodeStream(it) }
                } finally {
                    urlConn.disconnect()
                }
                runOnUiThread {
                    ivCaptcha.setImageBitmap(bitmap)
                    etImageCaptcha.text?.clear()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(this, "加载验证码失败，请重试", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * 带图形验证码发送邮箱验证码
     */
    private fun sendCaptchaWithImageCaptcha(imageCaptcha: String) {
        // Sends the email and the image answer together in one send_captcha.php request, without
        // the separate verify step. It drives the get-code link and the countdown the same way
        // sendCaptcha does.
        val email = etEmail.text.toString().trim()

        if (email.isEmpty()) {
            etEmail.error = "请输入邮箱"
            etEmail.requestFocus()
            return
        }

        // Re-enabled only on error; on success the countdown owns the link state.
        tvGetCaptcha.isEnabled = false

        val params = JSONObject()
        params.put("email", email)
        params.put("captcha", imageCaptcha)
        
        WebViewProxy.post("send_captcha.php", params, object : WebViewProxy.ApiCallback {
            override fun onSuccess(data: JSONObject) {
                Toast.makeText(this@RegisterActivity, "验证码已发送到邮箱", Toast.LENGTH_SHORT).show()
                captchaCountdown = 60
                updateCaptchaButton()
            }

            override fun onError(message: String) {
                tvGetCaptcha.isEnabled = true
                Toast.makeText(this@RegisterActivity, message, Toast.LENGTH_SHORT).show()
            }
        })
    }
}
