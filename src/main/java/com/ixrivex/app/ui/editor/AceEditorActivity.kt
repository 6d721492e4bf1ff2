/*
 * Opens the file named by the file_path extra in an Ace editor that runs in a WebView loaded from
 * assets, and passes text across the JavaScript boundary URL-encoded in both directions. onCreate
 * checks that the file exists, sets up the toolbar, and registers JsBridge and a WebViewClient
 * before it loads index.html. The file is pushed to the editor both when the page finishes loading
 * and when the page reports onEditorReady through JsBridge. That ready message also sets
 * isEditorReady, which saving checks. Run and back both save first, and go on once the file is
 * written.
 */
package com.ixrivex.app.ui.editor

import android.content.Intent
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.ixrivex.app.databinding.ActivityEditorAceBinding
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import org.json.JSONObject

class AceEditorActivity : AppCompatActivity() {

    private lateinit var binding: ActivityEditorAceBinding
    private lateinit var currentFile: File
    /**
     * This only becomes true through the onEditorReady bridge message, so saving is refused until
     * the page has sent it.
     */
    private var isEditorReady = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditorAceBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val filePath = intent.getStringExtra("file_path") ?: ""
        currentFile = File(filePath)

        if (!currentFile.exists()) {
            Toast.makeText(this, "文件不存在", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        setupToolbar()
        setupWebView()
        // The page loads only after setupWebView, so the bridge and the page-finished hook are
        // already in place when it runs.
        binding.webView.loadUrl("file:///android_asset/ace/index.html")
    }

    private fun setupToolbar() {
        binding.toolbar.title = currentFile.name
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.tvFilePath.text = currentFile.absolutePath
        
        binding.btnRun.setOnClickListener { runCurrentFile() }
        binding.btnSave.setOnClickListener { saveCurrentFile() }
    }

    private fun setupWebView() {
        binding.webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
        }

        // The page reaches onMessage under the global name JsBridge.
        binding.webView.addJavascriptInterface(JsBridge(), "JsBridge")
        
        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                loadFileContent()
            }
        }
    }

    /**
     * 将文件内容传给Ace编辑器
     */
    private fun loadFileContent() {
        try {
            val content = currentFile.readText()
            // URLEncoder escapes quotes, backslashes and newlines, so the text can sit inside the
            // single-quoted JavaScript literal below. For example, a b'c becomes a+b%27c.
            val encodedContent = URLEncoder.encode(content, "UTF-8")
            val aceMode = AceLanguageMapper.getMode(currentFile.extension)
            
            // 传入URL编码后的内容，并设置语言模式
            binding.webView.evaluateJavascript(
                "window.setCode('$encodedContent', 'ace/mode/$aceMode');",
                null
            )
            Toast.makeText(this, "加载: ${currentFile.name}", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "加载文件失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 保存文件：从编辑器取回内容并URL解码
     */
    private fun saveCurrentFile(then: () -> Unit = {}) {
        if (!isEditorReady) {
            Toast.makeText(this, "编辑器未就绪", Toast.LENGTH_SHORT).show()
            then() // nothing was edited: the file is as loaded
            return
        }

        binding.webView.evaluateJavascript("window.getCode();") { result ->
            try {
                val raw = result.trim()
                // evaluateJavascript returns a JSON value, so a string result arrives wrapped in
                // double quotes, which are stripped here. For example, "x%3Dy" becomes x%3Dy and
                // then decodes to x=y. URLDecoder also turns + into a space.
                val jsonStr = if (raw.startsWith("\"") && raw.endsWith("\"")) {
                    raw.substring(1, raw.length - 1)
                } else {
                    raw
                }
                val content = URLDecoder.decode(jsonStr, "UTF-8")
                // The write happens in this callback, so saveCurrentFile returns before the file
                // on disk changes; what comes after the save runs here, once it is written.
                currentFile.writeText(content)
                Toast.makeText(this, "✅ 已保存", Toast.LENGTH_SHORT).show()
                then()
            } catch (e: Exception) {
                Toast.makeText(this, "保存失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 运行当前文件
     */
    private fun runCurrentFile() {
        // 先保存文件，写入后再运行
        saveCurrentFile {
            // The extension is lowercased so that Main.KT matches kt. A file without an extension
            // gives an empty string, which is rejected.
            val ext = currentFile.extension.lowercase()
            val supported = listOf("html", "kt", "py", "js", "java", "go", "rs", "cpp", "c")
        
            if (ext !in supported) {
                Toast.makeText(this, "不支持运行此类型文件: .$ext", Toast.LENGTH_SHORT).show()
                return@saveCurrentFile
            }

            // 启动运行输出Activity
            val intent = Intent(this, RunOutputActivity::class.java)
            intent.putExtra("file_path", currentFile.absolutePath)
            intent.putExtra("language", ext)
            startActivity(intent)
        }
    }

    /**
     * JS桥接接口
     */
    inner class JsBridge {
        @JavascriptInterface
        fun onMessage(message: String) {
            // Methods marked JavascriptInterface run on a WebView background thread, so handling
            // is posted to the UI thread, where loadFileContent can touch the WebView and show
            // toasts. Malformed JSON or a missing action is dropped silently, and a missing data
            // field becomes an empty string.
            try {
                val json = JSONObject(message)
                val action = json.getString("action")
                val data = json.optString("data")
                
                runOnUiThread {
                    handleJsMessage(action, data)
                }
            } catch (_: Exception) {}
        }
        
        private fun handleJsMessage(action: String, data: String) {
            when (action) {
                "onEditorReady" -> {
                    // The file is sent again here, because onPageFinished can fire before the
                    // editor script has defined setCode.
                    isEditorReady = true
                    loadFileContent()
                }
                "onCodeChanged" -> {
                    // 代码变化：不处理
                }
                "onCursorChanged" -> {
                    // 光标位置变化：不处理
                }
            }
        }
    }

    override fun onDestroy() {
        binding.webView.apply {
            // Loading a blank page and clearing history, cache and child views before
            // super.onDestroy releases what the editor page holds.
            loadUrl("about:blank")
            clearHistory()
            clearCache(true)
            removeAllViews()
        }
        super.onDestroy()
    }

    override fun onBackPressed() {
        // The save is asynchronous, so super.onBackPressed runs once the editor content has come
        // back and is written.
        saveCurrentFile { super.onBackPressed() }
    }
}
