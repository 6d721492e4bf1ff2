/*
 * Runs a login screen that checks account and password on the device and sends them as JSON to a
 * login endpoint through a hidden WebView that WebViewProxy drives. onCreate binds the views
 * first, then starts the proxy, then wires the click handlers. The proxy reports readiness through
 * one callback and the login result through another, and every error path restores the login
 * button. On success the returned user fields are stored in UserSession and the screen closes.
 * onDestroy releases the proxy.
 */
package com.ixrivex.app.ui.auth

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.ixrivex.app.R
import com.ixrivex.app.network.WebViewProxy
import com.ixrivex.app.utils.AgreementDialog
import com.ixrivex.app.utils.UserSession
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {
    private lateinit var etAccount: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnLogin: Button
    private lateinit var tvRegisterLink: TextView
    private lateinit var tvForgetPwd: TextView
    private lateinit var tvDisclaimer: TextView
    private lateinit var tvPrivacy: TextView
    private lateinit var cbAgree: CheckBox
    private lateinit var ivBack: View
    private lateinit var webView: WebView

    /**
     * Set to true only by the proxy's onReady and back to false by its onError.
     */
    private var webViewReady = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // The session is initialised before any other setup, so the UserSession.login call in the
        // success callback works on an initialised session.
        UserSession.init(this)
        window.statusBarColor = Color.WHITE
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        // This order is required: initWebView and setupListeners use lateinit views, which throw
        // UninitializedPropertyAccessException if initViews has not bound them first.
        initViews()
        initWebView()
        setupListeners()
    }

    private fun initViews() {
        etAccount = findViewById(R.id.etAccount)
        etPassword = findViewById(R.id.etPassword)
        btnLogin = findViewById(R.id.btnLogin)
        tvRegisterLink = findViewById(R.id.tvRegisterLink)
        tvForgetPwd = findViewById(R.id.tvForgetPwd)
        tvDisclaimer = findViewById(R.id.tvDisclaimer)
        tvPrivacy = findViewById(R.id.tvPrivacy)
        cbAgree = findViewById(R.id.cbAgree)
        ivBack = findViewById(R.id.ivBack)
        webView = findViewById(R.id.webViewProxy)
    }

    private fun initWebView() {
        // The WebView is never shown; it only carries requests for WebViewProxy.
        webView.visibility = View.GONE // 隐藏的代理WebView
        WebViewProxy.init(webView, object : WebViewProxy.ReadyCallback {
            override fun onReady() {
                webViewReady = true
                Toast.makeText(this@LoginActivity, "网络已就绪", Toast.LENGTH_SHORT).show()
            }
            override fun onError(message: String) {
                webViewReady = false
                Toast.makeText(this@LoginActivity, "网络初始化失败: $message，请检查网络后重试", Toast.LENGTH_LONG).show()
                // Resets the button so a login started before initialisation failed does not stay
                // on the busy label.
                btnLogin.isEnabled = true
                btnLogin.text = "登录"
            }
        })
    }

    private fun setupListeners() {
        ivBack.setOnClickListener { finish() }
        
        tvRegisterLink.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
        
        tvForgetPwd.setOnClickListener {
            startActivity(Intent(this, ForgotPasswordActivity::class.java))
        }
        
        tvDisclaimer.setOnClickListener {
            AgreementDialog.showDisclaimer(this)
        }
        
        tvPrivacy.setOnClickListener {
            AgreementDialog.showPrivacy(this)
        }
        
        btnLogin.setOnClickListener {
            performLogin()
        }
    }

    private fun performLogin() {
        // Both values are trimmed, so input made only of whitespace counts as empty and fails the
        // checks below.
        val account = etAccount.text.toString().trim()
        val password = etPassword.text.toString().trim()

        if (account.isEmpty()) {
            etAccount.error = "请输入账号"
            etAccount.requestFocus()
            return
        }
        if (password.isEmpty()) {
            etPassword.error = "请输入密码"
            etPassword.requestFocus()
            return
        }
        // The checks run in order (account, password, agreement), and only the first one that
        // fails is reported.
        if (!cbAgree.isChecked) {
            Toast.makeText(this, "请先阅读并同意用户协议", Toast.LENGTH_SHORT).show()
            return
        }

        // The button is disabled while the request runs, so repeated taps cannot send duplicate
        // logins; both callbacks enable it again.
        btnLogin.isEnabled = false
        btnLogin.text = "登录中..."

        // 通过WebViewProxy代理登录
        val params = JSONObject().apply {
            put("account", account)
            put("password", password)
        }

        WebViewProxy.post("login.php", params, object : WebViewProxy.ApiCallback {
            override fun onSuccess(data: JSONObject) {
                btnLogin.isEnabled = true
                btnLogin.text = "登录"
                
                // The user record is read from the response's "data" object, and any missing field
                // gets a default: an absent user_id becomes -1 and an absent gender becomes
                // "hidden".
                val userData = data.optJSONObject("data")
                if (userData != null) {
                    val userMap = mapOf(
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
                    UserSession.login(userMap)
                    
                    // The greeting falls back to "用户" only when the nickname key is missing; an
                    // empty nickname is shown as it is.
                    Toast.makeText(this@LoginActivity, "登录成功！欢迎 ${userData.optString("nickname", "用户")}", Toast.LENGTH_SHORT).show()
                    // RESULT_OK is set only when a user record came back; the branch without data
                    // finishes without setting a result, so the caller gets RESULT_CANCELED.
                    setResult(RESULT_OK)
                    finish()
                } else {
                    Toast.makeText(this@LoginActivity, "登录成功", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
            
            override fun onError(message: String) {
                btnLogin.isEnabled = true
                btnLogin.text = "登录"
                // The message from the proxy is shown unchanged.
                Toast.makeText(this@LoginActivity, message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the proxy together with the activity that owns its WebView.
        WebViewProxy.destroy()
    }
}
