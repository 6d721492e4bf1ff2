/*
 * Shows a project's index.html in a full-screen WebView with JavaScript, DOM storage, file access
 * and zoom turned on. The project directory comes from the "project_path" intent extra. An empty
 * path or a missing index.html shows a toast and finishes the activity. Back navigation first
 * steps through the WebView history and leaves the activity only when there is no earlier page.
 */
package com.ixrivex.app.ui.editor

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.File

class HtmlPreviewActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private var projectPath: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        projectPath = intent.getStringExtra("project_path") ?: ""
        if (projectPath.isEmpty()) {
            Toast.makeText(this, "项目路径为空", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // 创建 WebView
        webView = WebView(this).apply {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = true
                allowContentAccess = true
                setSupportZoom(true)
                builtInZoomControls = true
                // Pinch zoom works through builtInZoomControls while the on-screen zoom buttons
                // stay hidden.
                displayZoomControls = false
            }
            webViewClient = object : WebViewClient() {
                override fun onReceivedError(
                    view: WebView?,
                    errorCode: Int,
                    description: String?,
                    failingUrl: String?
                ) {
                    Toast.makeText(
                        this@HtmlPreviewActivity,
                        "加载错误: $description",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        setContentView(webView)

        // 查找并加载 index.html
        val indexHtml = File(projectPath, "index.html")
        if (indexHtml.exists()) {
            val baseUrl = "file://$projectPath/"
            webView.loadUrl("${baseUrl}index.html")
            supportActionBar?.title = "预览: ${File(projectPath).name}"
        } else {
            Toast.makeText(this, "未找到 index.html", Toast.LENGTH_SHORT).show()
            finish()
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * The up arrow closes the activity at once instead of stepping back through pages.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
