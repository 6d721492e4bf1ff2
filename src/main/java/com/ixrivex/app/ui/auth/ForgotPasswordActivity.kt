/*
 * Runs the forgot-password screen. The user enters an email and passes an image captcha in a
 * dialog, then receives an emailed code, which is checked before moving on to the reset screen.
 * Server calls go through WebViewProxy.post with JSON parameters, while captcha images are
 * downloaded directly on background threads and handed back to the UI thread. The dialog and its
 * views are passed along the chain showCaptchaDialog, verifyAndSendCaptcha, sendEmailCaptcha so
 * each step can reset or dismiss them. A shared handler and captchaCountdown drive a 60-second
 * lockout on the get-code label, and onDestroy clears that handler.
 */
package com.ixrivex.app.ui.auth

import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.ixrivex.app.R
import com.ixrivex.app.network.WebViewProxy

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class ForgotPasswordActivity : AppCompatActivity() {

    private lateinit var etEmail: EditText
    private lateinit var etCaptcha: EditText
    private lateinit var tvGetCaptcha: TextView
    private lateinit var btnVerify: Button
    private lateinit var ivBack: View
    private lateinit var webView: WebView
    /**
     * Set true only by WebViewProxy's ready callback, and set back to false by its error callback.
     */
    private var webViewReady = false
    /**
     * Main-looper handler that runs the countdown ticks; its pending posts are dropped in
     * onDestroy.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Seconds left before the get-code label is enabled again; zero means no countdown is running.
     */
    private var captchaCountdown = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        // 白色状态栏，深色图标
        window.statusBarColor = android.graphics.Color.WHITE
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        // Views must be bound first, because initWebView and setupListeners read the lateinit
        // fields and would throw if they were still unset.
        initViews()
        initWebView()
        setupListeners()
    }

    private fun initViews() {
        etEmail = findViewById(R.id.etEmail)
        etCaptcha = findViewById(R.id.etCaptcha)
        tvGetCaptcha = findViewById(R.id.tvGetCaptcha)
        btnVerify = findViewById(R.id.btnVerify)
        ivBack = findViewById(R.id.ivBack)
        webView = findViewById(R.id.webViewProxy)
    }

    private fun initWebView() {
        // The WebView is kept hidden; it is only handed to WebViewProxy.init together with a
        // callback that tracks readiness.
        webView.visibility = View.GONE
        WebViewProxy.init(webView, object : WebViewProxy.ReadyCallback {
            override fun onReady() {
                webViewReady = true
            }

            override fun onError(message: String) {
                webViewReady = false
            }
        })
    }

    private fun setupListeners() {
        ivBack.setOnClickListener { finish() }

        tvGetCaptcha.setOnClickListener {
            // The label is disabled while a send request or a countdown is in progress, so the
            // image-captcha dialog only opens when a new code may be requested.
            if (tvGetCaptcha.isEnabled) {
                showCaptchaDialog()
            }
        }

        btnVerify.setOnClickListener { verifyCaptcha() }
    }

    /**
     * 发送验证码到邮箱
     */
    private fun sendCaptcha() {
        val email = etEmail.text.toString().trim()
        if (email.isEmpty()) {
            etEmail.error = "请输入邮箱"
            etEmail.requestFocus()
            return
        }

        // Disabling before the request stops a second tap from starting another send; only the
        // error path re-enables it, while the success path hands control to the countdown.
        tvGetCaptcha.isEnabled = false

        val params = JSONObject().apply {
            put("email", email)
        }
        WebViewProxy.post("forgot_password.php", params, object : WebViewProxy.ApiCallback {
            override fun onSuccess(data: JSONObject) {
                Toast.makeText(this@ForgotPasswordActivity, "验证码已发送到邮箱", Toast.LENGTH_SHORT).show()
                // 开始 60 秒倒计时
                captchaCountdown = 60
                updateCaptchaButton()
            }

            override fun onError(message: String) {
                tvGetCaptcha.isEnabled = true
                Toast.makeText(this@ForgotPasswordActivity, message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun updateCaptchaButton() {
        // After captchaCountdown is set to 60, the first call shows "60s" and leaves 59, and each
        // call reposts itself one second later. The call that sees 1 shows "1s" and leaves 0, and
        // the next call restores the label text and enables it, about 60 seconds after the start.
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
     * 显示图形验证码弹窗
     */
    private fun showCaptchaDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_image_captcha, null)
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
            // The timestamp query makes every request URL distinct, so a new image is fetched
            // rather than a cached one.
            val url = "https://captcha-host.example/captcha.php?t=${System.currentTimeMillis()}"
            // Network I/O runs on a plain thread so it does not block the main thread; view
            // updates and the failure toast are sent back with runOnUiThread.
            Thread {
                try {
                    val conn = URL(url).openConnection() as HttpURLConnection
                    conn.connectTimeout = 10000
                    conn.readTimeout = 10000
                    // decodeStream returns null for data it cannot decode; setImageBitmap then
                    // clears the image instead of failing.
                    val bitmap = try {
                        conn.inputStream.use { BitmapFactory.decodeStream(it) }
                    } finally {
                        conn.disconnect()
                    }

                    runOnUiThread {
                        ivCaptcha.setImageBitmap(bitmap)
                        // Clearing the input after each new image keeps an answer typed for an
                        // older image from being submitted.
                        etImageCaptcha.text?.clear()
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        Toast.makeText(this@ForgotPasswordActivity, "加载验证码失败，请重试", Toast.LENGTH_SHORT).show()
                    }
                }
            }.start()
        }

        loadCaptcha()

        btnRefresh.setOnClickListener { loadCaptcha() }

        btnConfirm.setOnClickListener {
            val imageCaptcha = etImageCaptcha.text.toString().trim()
            if (imageCaptcha.isEmpty()) {
                Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Passing the dialog and its views lets the later callbacks restore the button, reload
            // the image or close the dialog.
            verifyAndSendCaptcha(imageCaptcha, dialog, btnConfirm, ivCaptcha, etImageCaptcha)
        }

        dialog.show()
    }

    /**
     * 先验证图形验证码，通过后再发送邮箱验证码
     */
    private fun verifyAndSendCaptcha(imageCaptcha: String, dialog: AlertDialog, btnConfirm: Button, ivCaptcha: ImageView, etImageCaptcha: EditText) {
        // The email is checked here because the dialog can be opened before the email field is
        // filled. The early return leaves the dialog open and the button untouched.
        val email = etEmail.text.toString().trim()
        if (email.isEmpty()) {
            etEmail.error = "请输入邮箱"
            etEmail.requestFocus()
            return
        }

        // The button is disabled during the request so repeated taps do not send duplicate checks;
        // the error path restores it, and the success path moves on to the email send.
        btnConfirm.isEnabled = false
        btnConfirm.text = "验证中..."

        // 先验证图形验证码
        val verifyParams = JSONObject().apply {
            put("captcha", imageCaptcha)
        }
        WebViewProxy.post("verify_captcha.php", verifyParams, object : WebViewProxy.ApiCallback {
            override fun onSuccess(data: JSONObject) {
                // 图形验证码正确，发送邮箱验证码
                sendEmailCaptcha(email, dialog, btnConfirm, ivCaptcha, etImageCaptcha)
            }

            override fun onError(message: String) {
                btnConfirm.isEnabled = true
                btnConfirm.text = "确定"
                Toast.makeText(this@ForgotPasswordActivity, message, Toast.LENGTH_SHORT).show()
                // A failed check loads a fresh image and clears the input, so the next attempt
                // answers a new image.
                refreshCaptchaImage(ivCaptcha, etImageCaptcha)
            }
        })
    }

    /**
     * 发送邮箱验证码
     */
    private fun sendEmailCaptcha(email: String, dialog: AlertDialog, btnConfirm: Button, ivCaptcha: ImageView, etImageCaptcha: EditText) {
        // The button stays disabled across both requests, now labelled as sending.
        btnConfirm.isEnabled = false
        btnConfirm.text = "发送中..."

        val params = JSONObject().apply {
            put("email", email)
        }
        WebViewProxy.post("forgot_password.php", params, object : WebViewProxy.ApiCallback {
            override fun onSuccess(data: JSONObject) {
                // On success the dialog closes, and the same 60-second countdown starts on the
                // main screen's label.
                dialog.dismiss()
                btnConfirm.isEnabled = true
                btnConfirm.text = "确定"
                Toast.makeText(this@ForgotPasswordActivity, "验证码已发送到邮箱", Toast.LENGTH_SHORT).show()
                // 开始 60 秒倒计时
                captchaCountdown = 60
                updateCaptchaButton()
            }

            override fun onError(message: String) {
                btnConfirm.isEnabled = true
                btnConfirm.text = "确定"
                Toast.makeText(this@ForgotPasswordActivity, message, Toast.LENGTH_SHORT).show()
                // 不是邮箱未注册的错误，刷新图形验证码
                if (!message.contains("未注册") && !message.contains("不存在")) {
                    refreshCaptchaImage(ivCaptcha, etImageCaptcha)
                }
                if (message.contains("未注册") || message.contains("不存在")) {
                    dialog.dismiss()
                }
            }
        })
    }

    /**
     * 刷新验证码图片
     */
    private fun refreshCaptchaImage(ivCaptcha: ImageView, etImageCaptcha: EditText) {
        // Performs the same background fetch as loadCaptcha inside showCaptchaDialog, for callers
        // outside that function's scope.
        val url = "https://captcha-host.example/captcha.php?t=${System.currentTimeMillis()}"
        Thread {
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                val bitmap = try {
                    conn.inputStream.use { BitmapFactory.decodeStream(it) }
                } finally {
                    conn.disconnect()
                }

                runOnUiThread {
                    ivCaptcha.setImageBitmap(bitmap)
                    etImageCaptcha.text?.clear()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(this@ForgotPasswordActivity, "加载验证码失败，请重试", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    private fun verifyCaptcha() {
        val email = etEmail.text.toString().trim()
        val captcha = etCaptcha.text.toString().trim()

        // The fields are validated in order, email first, and focus goes to the first empty one,
        // so only one error shows at a time.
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

        btnVerify.isEnabled = false
        btnVerify.text = "验证中..."

        // 验证验证码是否正确（不重置密码，只验证验证码）
        val params = JSONObject().apply {
            put("email", email)
            put("captcha", captcha)
            put("verify_only", true)
        }
        WebViewProxy.post("reset_password.php", params, object : WebViewProxy.ApiCallback {
            override fun onSuccess(data: JSONObject) {
                btnVerify.isEnabled = true
                btnVerify.text = "验证并重置密码"
                Toast.makeText(this@ForgotPasswordActivity, "验证码正确", Toast.LENGTH_SHORT).show()
                // 跳转到重置密码页面
                val intent = Intent(this@ForgotPasswordActivity, ResetPasswordActivity::class.java).apply {
                    putExtra("email", email)
                    putExtra("captcha", captcha)
                }
                startActivity(intent)
                finish()
            }

            override fun onError(message: String) {
                btnVerify.isEnabled = true
                btnVerify.text = "验证并重置密码"
                // The server's message is appended so the user sees why the code was rejected; the
                // button is re-enabled for another attempt.
                Toast.makeText(this@ForgotPasswordActivity, "验证码错误：$message", Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing every pending callback stops the countdown from posting further ticks that
        // would touch the views of a destroyed activity.
        handler.removeCallbacksAndMessages(null)
    }
}
