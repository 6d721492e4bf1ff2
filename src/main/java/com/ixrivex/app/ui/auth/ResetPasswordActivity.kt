/*
 * Lets the user set a new password and posts it, with the email and captcha passed in the
 * launching intent, to reset_password.php through WebViewProxy. onCreate reads the extras first,
 * then initViews binds the lateinit views, initWebView hands the hidden WebView to WebViewProxy,
 * and setupListeners wires the buttons. That order matters because each later step uses fields set
 * by the earlier ones. While the request is pending the reset button is disabled, and both proxy
 * callbacks restore it.
 */
package com.ixrivex.app.ui.auth

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.ixrivex.app.R
import com.ixrivex.app.network.WebViewProxy
import org.json.JSONObject

class ResetPasswordActivity : AppCompatActivity() {
    private lateinit var etNewPassword: EditText
    private lateinit var etConfirmPassword: EditText
    private lateinit var btnResetPassword: Button
    private lateinit var ivBack: View
    private lateinit var webView: WebView
    /**
     * Set to true by the WebViewProxy ready callback and back to false by its error callback.
     */
    private var webViewReady = false

    /**
     * Both values come from intent extras and default to an empty string when the extra is absent,
     * which resetPassword treats as lost state.
     */
    private var email: String = ""
    private var captcha: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)

        email = intent.getStringExtra("email") ?: ""
        captcha = intent.getStringExtra("captcha") ?: ""

        if (captcha.isNotEmpty()) {
            Toast.makeText(this, "验证码: $captcha", Toast.LENGTH_SHORT).show()
        }

        // Makes the status bar white, and the light-status-bar flag switches its icons to dark so
        // they stay visible.
        window.statusBarColor = Color.WHITE
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        initViews()
        initWebView()
        setupListeners()
    }

    private fun initViews() {
        etNewPassword = findViewById(R.id.etNewPassword)
        etConfirmPassword = findViewById(R.id.etConfirmPassword)
        btnResetPassword = findViewById(R.id.btnResetPassword)
        ivBack = findViewById(R.id.ivBack)
        webView = findViewById(R.id.webViewProxy)
    }

    private fun initWebView() {
        // The WebView is never shown and serves only as the transport that WebViewProxy uses for
        // requests.
        webView.visibility = View.GONE
        WebViewProxy.init(webView, object : WebViewProxy.ReadyCallback {
            override fun onReady() { webViewReady = true }
            override fun onError(message: String) { webViewReady = false }
        })
    }

    private fun setupListeners() {
        ivBack.setOnClickListener { finish() }
        btnResetPassword.setOnClickListener { resetPassword() }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, putting the error and focus on
     * that field. For example, "abc " trims to "abc", which has length 3 and fails the
     * six-character check before the confirm field is looked at.
     */
    private fun resetPassword() {
        val newPassword = etNewPassword.text.toString().trim()
        val confirmPassword = etConfirmPassword.text.toString().trim()

        if (newPassword.isEmpty()) {
            etNewPassword.error = "请输入新密码"
            etNewPassword.requestFocus()
            return
        }

        if (newPassword.length < 6) {
            etNewPassword.error = "密码至少6位"
            etNewPassword.requestFocus()
            return
        }

        if (confirmPassword.isEmpty()) {
            etConfirmPassword.error = "请确认密码"
            etConfirmPassword.requestFocus()
            return
        }

        if (newPassword != confirmPassword) {
            etConfirmPassword.error = "两次密码不一致"
            etConfirmPassword.requestFocus()
            return
        }

        // A missing email or captcha cannot be fixed on this screen, so the activity closes
        // instead of letting the user retry.
        if (email.isEmpty()) {
            Toast.makeText(this, "邮箱信息丢失，请重新操作", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        if (captcha.isEmpty()) {
            Toast.makeText(this, "验证码信息丢失，请重新获取验证码", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Disabling the button blocks repeat submits while the request is in flight, and each
        // callback below turns it back on.
        btnResetPassword.isEnabled = false
        btnResetPassword.text = "重置中..."

        // The trimmed password is sent, so leading and trailing spaces the user typed are never
        // part of the new password.
        val params = JSONObject().apply {
            put("email", email)
            put("captcha", captcha)
            put("new_password", newPassword)
        }

        WebViewProxy.post("reset_password.php", params, object : WebViewProxy.ApiCallback {
            // On success the screen closes. On error it stays open and shows the server message,
            // so the user can try again.
            override fun onSuccess(data: JSONObject) {
                btnResetPassword.isEnabled = true
                btnResetPassword.text = "确认重置"

                Toast.makeText(this@ResetPasswordActivity, "密码重置成功！请重新登录", Toast.LENGTH_SHORT).show()
                finish()
            }

            override fun onError(message: String) {
                btnResetPassword.isEnabled = true
                btnResetPassword.text = "确认重置"
                Toast.makeText(this@ResetPasswordActivity, message, Toast.LENGTH_SHORT).show()
            }
        })
    }
}
