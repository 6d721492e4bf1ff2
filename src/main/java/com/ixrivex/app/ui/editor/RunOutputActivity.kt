package com.ixrivex.app.ui.editor

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.ixrivex.app.databinding.ActivityRunOutputBinding
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.StringReader

class RunOutputActivity : AppCompatActivity() {
    
    /**
     * Inflated in onCreate before any listener is set or any run method is called; every other
     * method assumes it is already initialized.
     */
    private lateinit var binding: ActivityRunOutputBinding
    /**
     * Set by showProcessOutput and cleared only by stopProcess and onDestroy. sendInput writes to
     * its stdin only while isRunning is also true.
     */
    private var currentProcess: Process? = null
    /**
     * Written from both the reader thread and the main thread, and read by the reader loops'
     * conditions. Setting it false ends those loops once their current readLine returns.
     */
    private var isRunning = false
    
    // 运行历史记录
    private val runHistory = mutableListOf<RunRecord>()
    
    // 预览日志
    private val logMessages = mutableListOf<String>()
    
    // 当前输出内容
    private val outputBuilder = StringBuilder()
    /**
     * Receives only stderr lines. Together with outputBuilder it decides the "no output" status,
     * and it forms the history text as stdout followed by stderr. Both builders are cleared at the
     * start of each run.
     */
    private val errorBuilder = StringBuilder()
    
    // HTML 预览 WebView
    private var webView: WebView? = null
    
    /**
     * One finished run as stored by saveRunHistory. output holds at most the first 500 characters
     * of stdout plus stderr. language is the label passed to showProcessOutput, such as "Java" or
     * a command name like "python".
     */
    data class RunRecord(
        val timestamp: String,
        val fileName: String,
        val language: String,
        val output: String,
        val isSuccess: Boolean
    )
    
    /**
     * Assigned in onCreate from the "file_path" extra before any run method runs. Every run,
     * preview and error lookup resolves paths against this file or its parent directory.
     */
    private lateinit var file: File
    /**
     * Plain-text snapshot of tvOutput, taken in the final post after a process finishes.
     */
    private var outputText = ""

    /**
     * Wires all buttons first, then validates the file and dispatches on the language extra. A
     * missing extra becomes an empty string, so a missing path gives File(""), which fails
     * exists() and stops at the error branch.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // The status bar gets a fixed dark color whatever the system theme is.
        window.statusBarColor = 0xFF1A1A1A.toInt()
        binding = ActivityRunOutputBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // 设置返回按钮
        binding.toolbar.setNavigationOnClickListener { finish() }
        
        // 设置复制按钮
        binding.btnCopy.setOnClickListener { copyOutput() }
        
        // 日志按钮
        binding.btnLog.setOnClickListener {
            showLogDialog()
        }
        
        // 设置发送按钮
        binding.btnSend.setOnClickListener { sendInput() }
        
        // 设置停止按钮
        binding.btnStop.setOnClickListener { stopProcess() }
        
        // 设置输入框键盘事件（按回车发送）
        binding.etInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEND) {
                // Returning true consumes the send action; any other IME action returns false and
                // falls through to default handling.
                sendInput()
                true
            } else false
        }
        
        // 设置点击跳转
        binding.tvOutput.setOnClickListener {
            // Any tap on the output text looks for a file:line error reference in it.
            navigateToError()
        }
        
        val filePath = intent.getStringExtra("file_path") ?: ""
        val language = intent.getStringExtra("language") ?: ""
        
        file = File(filePath)
        
        // When the file is missing, the language dispatch is skipped entirely, so no process is
        // started and no WebView is created.
        if (!file.exists()) {
            binding.tvOutput.text = "❌ 文件不存在"
            binding.tvStatus.text = "错误"
            return
        }
        
        binding.toolbar.title = "运行: ${file.name}"
        
        // 根据语言执行不同命令
        when (language) {
            "kt" -> runKotlin()
            "py" -> runPython()
            "js" -> runJavaScript()
            "java" -> runJava()
            "go" -> runGo()
            "rs" -> runRust()
            "cpp", "c" -> runCpp()
            "html" -> previewHtml()
            else -> {
                // Matching is exact and case-sensitive. "c" and "cpp" share runCpp, while a value
                // such as "PY" lands here.
                binding.tvOutput.text = "❌ 不支持的语言: $language"
                binding.tvStatus.text = "错误"
            }
        }
    }
    
    /**
     * Leaving the screen ends a program that is still running, as stopProcess does, so the
     * process and its reader threads do not outlive the activity.
     */
    override fun onDestroy() {
        currentProcess?.destroy()
        isRunning = false
        currentProcess = null
        super.onDestroy()
    }
    
    /**
     * HTML 文件预览
     */
    private fun previewHtml() {
        binding.tvStatus.text = "🌐 在 WebView 中预览..."
        
        // 显示日志按钮
        binding.btnLog.visibility = View.VISIBLE
        
        // 清理旧日志
        logMessages.clear()
        // showLogDialog treats a log holding only this header line as empty. The three lines added
        // after it mean the dialog always has content once a preview has started.
        logMessages.add("=== HTML 预览日志 ===")
        logMessages.add("文件: ${file.name}")
        logMessages.add("时间: ${java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(java.util.Date())}")
        logMessages.add("")
        
        try {
            // The whole file is read up front. Any I/O failure jumps to the catch, which restores
            // the text views.
            val htmlContent = file.readText()
            val dir = file.parentFile
            
            // 隐藏文本输出视图
            binding.scrollView.visibility = View.GONE
            binding.tvOutput.visibility = View.GONE
            
            // 创建 WebView
            val webView = WebView(this).apply {
                settings.javaScriptEnabled = true
                settings.allowFileAccess = true
                settings.allowContentAccess = true
                settings.domStorageEnabled = true
                
                // 设置 WebViewClient 监听页面加载
                webViewClient = object : WebViewClient() {
                    // WebView calls these on the main thread, so tvStatus is updated directly.
                    // They can fire after the status set at the end of previewHtml and replace it.
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        logMessages.add("✅ 页面加载完成: $url")
                        binding.tvStatus.text = "✅ 加载完成"
                    }
                    
                    // This overrides the four-argument overload, so failures arrive with a numeric
                    // error code and the failing URL, and both go into the log.
                    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                        super.onReceivedError(view, errorCode, description, failingUrl)
                        val error = "❌ 加载错误 [$errorCode]: $description"
                        logMessages.add(error)
                        logMessages.add("   URL: $failingUrl")
                        binding.tvStatus.text = "❌ 加载错误"
                    }
                }
                
                // 设置 WebChromeClient 捕获控制台消息
                webChromeClient = object : android.webkit.WebChromeClient() {
                    // Each console call becomes one log line, for example "[ERROR] x is not
                    // defined (行 12)". Returning true tells WebView the message has been handled.
                    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                        val msg = consoleMessage.message()
                        val line = consoleMessage.lineNumber()
                        val level = consoleMessage.messageLevel()
                        
                        logMessages.add("[${level.name}] $msg (行 $line)")
                        return true
                    }
                }
            }
            
            // 保存 WebView 引用
            this.webView = webView
            
            // 检测深色模式
            val isDarkMode = isDarkTheme()
            // The chosen block forces body background and text colors with !important and sets
            // color-scheme, so the page follows the system night mode.
            val darkModeCss = if (isDarkMode) {
                """
                <style>
                    body { background-color: #1a1a1a !important; color: #e0e0e0 !important; }
                    * { color-scheme: dark; }
                </style>
                """
            } else {
                """
                <style>
                    body { background-color: #ffffff !important; color: #333333 !important; }
                    * { color-scheme: light; }
                </style>
                """
            }
            
            // 处理 HTML：注入深色模式样式，处理相对路径
            var processedHtml = htmlContent
            
            // 在 head 中注入深色模式样式
            if (processedHtml.contains("</head>", ignoreCase = true)) {
                // The replace is case-insensitive and hits every occurrence, so "</HEAD>" also
                // gets the style block. Content without a head tag is wrapped in a fresh
                // html/head/body skeleton instead.
                processedHtml = processedHtml.replace("</head>", "$darkModeCss</head>", ignoreCase = true)
            } else {
                processedHtml = "<html><head>$darkModeCss</head><body>$processedHtml</body></html>"
            }
            
            // 替换相对路径
            val cssPattern = Regex("""href="([^"]+\.css)"|href='([^']+\.css)'""")
            processedHtml = cssPattern.replace(processedHtml) { matchResult ->
                val cssFile = matchResult.groupValues[1].ifEmpty { matchResult.groupValues[2] }
                if (cssFile.isNotEmpty()) {
                    val cssPath = File(dir, cssFile)
                    if (cssPath.exists()) {
                        "href=\"file://${cssPath.absolutePath}\""
                    } else {
                        matchResult.value
                    }
                } else matchResult.value
            }
            
            // Script src values ending in .js get the same existence check and rewrite as the
            // stylesheets.
            val jsPattern = Regex("""src="([^"]+\.js)"|src='([^']+\.js)'""")
            processedHtml = jsPattern.replace(processedHtml) { matchResult ->
                val jsFile = matchResult.groupValues[1].ifEmpty { matchResult.groupValues[2] }
                if (jsFile.isNotEmpty()) {
                    val jsPath = File(dir, jsFile)
                    if (jsPath.exists()) {
                        "src=\"file://${jsPath.absolutePath}\""
                    } else {
                        matchResult.value
                    }
                } else matchResult.value
            }
            
            // Because of the nested extension groups, the single-quote path is group 3, not 2;
            // groups 2 and 4 hold only the extension. Extension matching is case-sensitive, so
            // "logo.PNG" is left unchanged.
            val imgPattern = Regex("""src="([^"]+\.(png|jpg|jpeg|gif|svg))"|src='([^']+\.(png|jpg|jpeg|gif|svg))'""")
            processedHtml = imgPattern.replace(processedHtml) { matchResult ->
                val imgFile = matchResult.groupValues[1].ifEmpty { matchResult.groupValues[3] }
                if (imgFile.isNotEmpty()) {
                    val imgPath = File(dir, imgFile)
                    if (imgPath.exists()) {
                        "src=\"file://${imgPath.absolutePath}\""
                    } else {
                        matchResult.value
                    }
                } else matchResult.value
            }
            
            // 加载 HTML 到 WebView
            val baseUrl = "file://${dir.absolutePath}/"
            webView.loadDataWithBaseURL(
                baseUrl,
                processedHtml,
                "text/html",
                "UTF-8",
                null
            )
            
            // 将 WebView 添加到布局中
            val container = binding.contentContainer
            // Earlier children are removed so that only this WebView is shown in the container.
            container.removeAllViews()
            container.addView(webView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
            
            binding.tvStatus.text = if (isDarkMode) {
                "🌙 深色模式 | 点击日志查看"
            } else {
                "☀️ 浅色模式 | 点击日志查看"
            }
        } catch (e: Exception) {
            // Undoes the layout switch and hides the log button, so a failed preview falls back to
            // the text view.
            binding.tvOutput.text = "❌ 预览失败: ${e.message}"
            binding.tvOutput.visibility = View.VISIBLE
            binding.scrollView.visibility = View.VISIBLE
            binding.tvStatus.text = "错误"
            binding.btnLog.visibility = View.GONE
        }
    }
    
    /**
     * 显示日志对话框
     */
    private fun showLogDialog() {
        // An empty logMessages gives an empty string and leads to the "暂无日志" toast. The
        // header-only comparison covers a log holding just its first line.
        val logText = logMessages.joinToString("\n")
        if (logText.isNotEmpty() && logText != "=== HTML 预览日志 ===") {
            // The TextView is wrapped in a ScrollView so long logs scroll inside the dialog. The
            // text is selectable for partial copying.
            val scrollView = android.widget.ScrollView(this).apply {
                val textView = android.widget.TextView(this@RunOutputActivity).apply {
                    text = logText
                    textSize = 12f
                    setTextColor(0xFF00FF00.toInt())
                    typeface = android.graphics.Typeface.create(android.graphics.Typeface.MONOSPACE, android.graphics.Typeface.NORMAL)
                    setPadding(16, 16, 16, 16)
                    setTextIsSelectable(true)
                }
                addView(textView)
            }
            
            androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("📋 预览日志")
                .setView(scrollView)
                .setPositiveButton("关闭", null)
                .setNegativeButton("复制") { _, _ ->
                    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                    // Copies the text captured when the dialog was built, so log lines added while
                    // it is open are left out.
                    val clip = android.content.ClipData.newPlainText("日志", logText)
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(this, "✅ 已复制", Toast.LENGTH_SHORT).show()
                }
                .show()
        } else {
            Toast.makeText(this, "暂无日志", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * 检测是否为深色模式
     */
    private fun isDarkTheme(): Boolean {
        // Night mode is read from the uiMode flags only on Android 10 (Q) and later; older
        // versions always get the light style.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            val nightModeFlags = resources.configuration.uiMode and 
                android.content.res.Configuration.UI_MODE_NIGHT_MASK
            nightModeFlags == android.content.res.Configuration.UI_MODE_NIGHT_YES
        } else {
            false
        }
    }
    
    /**
     * Each interpreter receives the file's absolute path. The first command word doubles as the
     * run label and as the name in the install hint when exec fails.
     */
    private fun runKotlin() {
        runCommand("kotlinc", "-script", file.absolutePath)
    }
    
    private fun runPython() {
        runCommand("python", file.absolutePath)
    }
    
    private fun runJavaScript() {
        runCommand("node", file.absolutePath)
    }
    
    /**
     * Compiles, then runs. javac's stderr is read to its end on a background thread, which waits
     * until javac closes that stream; the views are then set on the main thread. Any stderr text,
     * even a warning, is treated as a compile failure. The class name is the file name with the
     * file's package in front, loaded with the folder its package path starts in as classpath, so
     * /p/com/a/Hello.java with package com.a runs as class com.a.Hello from /p.
     */
    private fun runJava() {
        binding.tvStatus.text = "☕ 编译 Java..."
        Thread {
            try {
                val process = Runtime.getRuntime().exec(arrayOf("javac", file.absolutePath))
                val reader = BufferedReader(InputStreamReader(process.errorStream))
                val result = reader.readText()
                if (result.isNotEmpty()) {
                    Handler(Looper.getMainLooper()).post {
                        binding.tvOutput.text = "❌ 编译错误:\n$result"
                        binding.tvStatus.text = "编译失败"
                    }
                    return@Thread
                }
                val pkg = Regex("""(?m)^\s*package\s+([\w.]+)""").find(file.readText())?.groupValues?.get(1)
                val className = if (pkg == null) file.nameWithoutExtension else "$pkg.${file.nameWithoutExtension}"
                var root = file.parentFile
                repeat(pkg?.split('.')?.size ?: 0) { root = root?.parentFile }
                val runProcess = Runtime.getRuntime().exec(arrayOf("java", "-cp", root?.absolutePath, className))
                Handler(Looper.getMainLooper()).post { showProcessOutput(runProcess, "Java") }
            } catch (e: Exception) {
                Handler(Looper.getMainLooper()).post {
                    binding.tvOutput.text = "❌ 需要安装 JDK\n${e.message}"
                    binding.tvStatus.text = "错误"
                }
            }
        }.start()
    }
    
    private fun runGo() {
        runCommand("go", "run", file.absolutePath)
    }
    
    /**
     * Has the same compile-then-run shape as runJava: any rustc stderr text stops here. Otherwise
     * ./<name without extension>, which -o puts in the file's directory, is executed with that
     * directory as working directory, so main.rs runs ./main.
     */
    private fun runRust() {
        binding.tvStatus.text = "🦀 编译 Rust..."
        Thread {
            try {
                val dir = file.parentFile
                val process = Runtime.getRuntime().exec(arrayOf("rustc", file.absolutePath, "-o", File(dir, file.nameWithoutExtension).absolutePath))
                val reader = BufferedReader(InputStreamReader(process.errorStream))
                val result = reader.readText()
                if (result.isNotEmpty()) {
                    Handler(Looper.getMainLooper()).post {
                        binding.tvOutput.text = "❌ 编译错误:\n$result"
                        binding.tvStatus.text = "编译失败"
                    }
                    return@Thread
                }
                val exeName = file.nameWithoutExtension
                val runProcess = Runtime.getRuntime().exec(arrayOf("./$exeName"), null, dir)
                Handler(Looper.getMainLooper()).post { showProcessOutput(runProcess, "Rust") }
            } catch (e: Exception) {
                Handler(Looper.getMainLooper()).post {
                    binding.tvOutput.text = "❌ 需要安装 Rust\n${e.message}"
                    binding.tvStatus.text = "错误"
                }
            }
        }.start()
    }
    
    /**
     * The output path is given explicitly with -o, so the binary lands next to the source under
     * its extension-less name, for example /p/a.cpp compiles to /p/a, which then runs as ./a
     * inside /p. C files take this path too and are compiled with g++.
     */
    private fun runCpp() {
        binding.tvStatus.text = "🖥️ 编译 C++..."
        Thread {
            try {
                val dir = file.parentFile
                val exeName = file.nameWithoutExtension
                val exeFile = File(dir, exeName)
                val process = Runtime.getRuntime().exec(arrayOf("g++", file.absolutePath, "-o", exeFile.absolutePath))
                val reader = BufferedReader(InputStreamReader(process.errorStream))
                val result = reader.readText()
                if (result.isNotEmpty()) {
                    Handler(Looper.getMainLooper()).post {
                        binding.tvOutput.text = "❌ 编译错误:\n$result"
                        binding.tvStatus.text = "编译失败"
                    }
                    return@Thread
                }
                val runProcess = Runtime.getRuntime().exec(arrayOf("./${exeFile.name}"), null, dir)
                Handler(Looper.getMainLooper()).post { showProcessOutput(runProcess, "C++") }
            } catch (e: Exception) {
                Handler(Looper.getMainLooper()).post {
                    binding.tvOutput.text = "❌ 需要安装 g++\n${e.message}"
                    binding.tvStatus.text = "错误"
                }
            }
        }.start()
    }
    
    /**
     * exec with an argument array passes each element as one argument with no shell parsing. When
     * the program cannot be started, the install hint shows cmd[0], for example "python".
     */
    private fun runCommand(vararg cmd: String) {
        try {
            val process = Runtime.getRuntime().exec(cmd)
            showProcessOutput(process, cmd[0])
        } catch (e: Exception) {
            binding.tvOutput.text = "❌ 需要安装 ${cmd[0]}\n${e.message}"
            binding.tvStatus.text = "错误"
        }
    }
    
    /**
     * Resets the views, buffers and shared state on the main thread, then starts one background
     * thread that owns all reading, with a second one draining stderr meanwhile. Every view update
     * from that thread goes through a main-looper post.
     */
    private fun showProcessOutput(process: Process, lang: String) {
        // 编译完成时页面已关闭，程序不再运行
        if (isDestroyed) {
            process.destroy()
            return
        }
        binding.tvStatus.text = "🔄 运行中..."
        binding.tvOutput.text = ""
        binding.tvOutput.visibility = View.VISIBLE
        binding.scrollView.visibility = View.VISIBLE
        isRunning = true
        outputBuilder.clear()
        errorBuilder.clear()
        currentProcess = process
        
        Thread {
            try {
                val reader = BufferedReader(InputStreamReader(process.inputStream))
                // 错误输出由另一线程同时读完，免得它写满管道时进程阻塞、本线程空等标准输出
                var errorText = ""
                val errorThread = Thread {
                    errorText = runCatching { process.errorStream.bufferedReader().readText() }.getOrDefault("")
                }
                errorThread.start()
                
                var line: String? = null
                
                // 读取标准输出
                while (reader.readLine().also { line = it } != null && isRunning) {
                    line?.let {
                        // The builder keeps plain text for the final status and history, while
                        // updateOutput posts the visible line.
                        outputBuilder.append(it).append("\n")
                        updateOutput(it, isError = false)
                    }
                }
                
                // 读取错误输出
                errorThread.join()
                val errorReader = BufferedReader(StringReader(errorText))
                while (errorReader.readLine().also { line = it } != null && isRunning) {
                    line?.let {
                        errorBuilder.append(it).append("\n")
                        updateOutput(it, isError = true)
                    }
                }
                
                // Blocks this thread until the process exits, including after destroy() from
                // stopProcess.
                val exitCode = process.waitFor()
                isRunning = false
                
                // Output counts as empty only when both streams produced nothing. Otherwise exit
                // code 0 means success, so a program that writes to stderr and exits 0 still shows
                // 执行完成.
                Handler(Looper.getMainLooper()).post {
                    if (currentProcess !== process) return@post // stopped by the user
                    val output = outputBuilder.toString()
                    val error = errorBuilder.toString()
                    val fullOutput = output + error
                    val isSuccess = exitCode == 0
                    
                    // 记录运行历史
                    saveRunHistory(lang, isSuccess, fullOutput)
                    
                    if (output.isEmpty() && error.isEmpty()) {
                        binding.tvStatus.text = "✅ 完成 (无输出)"
                    } else {
                        binding.tvStatus.text = if (isSuccess) {
                            "✅ 执行完成 (退出码: $exitCode)"
                        } else {
                            "❌ 执行失败 (退出码: $exitCode) 点击查看错误"
                        }
                    }
                    
                    // This post is queued after every updateOutput post made by the loops, and the
                    // main looper runs posts in order, so the snapshot includes all streamed
                    // lines.
                    outputText = binding.tvOutput.text.toString()
                }
            } catch (e: Exception) {
                // Reached when a stream read or waitFor throws. The whole output is then replaced
                // by a single red error line, unless the user stopped the run (destroy closes the
                // streams).
                isRunning = false
                Handler(Looper.getMainLooper()).post {
                    if (currentProcess !== process) return@post
                    val errorMsg = "❌ 执行异常: ${e.message}"
                    val spannable = SpannableString(errorMsg)
                    spannable.setSpan(ForegroundColorSpan(Color.RED), 0, errorMsg.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    binding.tvOutput.text = spannable
                    binding.tvStatus.text = "错误"
                }
            }
        }.start()
    }
    
    /**
     * 更新输出（支持错误高亮）
     */
    private fun updateOutput(line: String, isError: Boolean) {
        // Each post appends the new line to the current text, whose earlier lines keep their
        // color span: red with a ❌ prefix for stderr, none for stdout.
        Handler(Looper.getMainLooper()).post {
            val newLine = if (isError) {
                val spannable = SpannableString("❌ $line\n")
                spannable.setSpan(ForegroundColorSpan(Color.RED), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannable
            } else {
                SpannableString("$line\n")
            }
            binding.tvOutput.append(newLine)
            // The scroll is posted to the ScrollView so it runs after the new text has been laid
            // out.
            binding.scrollView.post {
                binding.scrollView.fullScroll(ScrollView.FOCUS_DOWN)
            }
        }
    }
    
    /**
     * 保存运行历史
     */
    private fun saveRunHistory(lang: String, isSuccess: Boolean, output: String) {
        // Inserts at index 0 and drops the last element once the size passes 20, so the list holds
        // the 20 newest runs. The 21st run evicts the oldest one.
        try {
            val timestamp = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                .format(java.util.Date())
            runHistory.add(
                0,
                RunRecord(
                    timestamp = timestamp,
                    fileName = file.name,
                    language = lang,
                    output = output.take(500), // 只保存前500字符
                    isSuccess = isSuccess
                )
            )
            if (runHistory.size > 20) {
                runHistory.removeAt(runHistory.size - 1)  // 只保留最近 20 条
            }
        } catch (e: Exception) {
            // 忽略
        }
    }
    
    /**
     * Sends the input box text plus a newline to the running process's stdin, for programs that
     * read input line by line.
     */
    private fun sendInput() {
        val input = binding.etInput.text.toString()
        if (input.isEmpty()) {
            Toast.makeText(this, "请输入命令", Toast.LENGTH_SHORT).show()
            return
        }
        
        val process = currentProcess
        // Both checks are needed: currentProcess stays set after a normal exit, and only
        // isRunning, cleared by the reader thread, shows that the process has ended.
        if (process == null || !isRunning) {
            Toast.makeText(this, "没有正在运行的进程", Toast.LENGTH_SHORT).show()
            return
        }
        
        try {
            // Each call wraps the same stdin stream in a new writer that is flushed but not
            // closed, so the stream stays open for later input.
            val writer = BufferedWriter(
                OutputStreamWriter(process.outputStream, "UTF-8")
            )
            writer.write(input)
            writer.newLine()
            writer.flush()
            
            // 在输出区显示输入的内容
            val inputLine = SpannableString("\n> $input\n")
            inputLine.setSpan(ForegroundColorSpan(Color.CYAN), 0, inputLine.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            
            binding.tvOutput.append(inputLine)
            
            // 清空输入框
            binding.etInput.text?.clear()
            
            // 滚动到底部
            binding.scrollView.post {
                binding.scrollView.fullScroll(ScrollView.FOCUS_DOWN)
            }
        } catch (e: Exception) {
            Toast.makeText(this, "发送失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * Asks for confirmation, then destroys the process and clears the shared state. The reader
     * thread then sees end of stream or isRunning false, and its later main-thread post finds the
     * process no longer current, so the output and the 已停止 status stay.
     */
    private fun stopProcess() {
        val process = currentProcess
        if (process == null || !isRunning) {
            Toast.makeText(this, "没有正在运行的进程", Toast.LENGTH_SHORT).show()
            return
        }
        
        AlertDialog.Builder(this)
            .setTitle("停止进程")
            .setMessage("确定要停止当前运行的进程吗？")
            .setPositiveButton("停止") { _, _ ->
                try {
                    process.destroy()
                    isRunning = false
                    currentProcess = null
                    binding.tvStatus.text = "⏹ 已停止"
                    Toast.makeText(this, "进程已停止", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Toast.makeText(this, "停止失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }
    
    /**
     * Copies tvOutput as plain text, so color spans are dropped. An empty view, or one holding
     * exactly "运行中...", counts as nothing to copy.
     */
    private fun copyOutput() {
        val text = binding.tvOutput.text.toString()
        if (text.isNotEmpty() && text != "运行中...") {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("运行输出", text)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, "✅ 已复制到剪贴板", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "没有内容可复制", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * 点击错误信息跳转
     */
    private fun navigateToError() {
        val text = binding.tvOutput.text.toString()
        if (text.isEmpty()) {
            Toast.makeText(this, "没有输出内容", Toast.LENGTH_SHORT).show()
            return
        }
        
        // 扩展的错误模式识别
        val errorPatterns = listOf(
            // Kotlin/Java
            Regex("""([\w./-]+\.kt?):(\d+):\d+:\s*error:"""),
            Regex("""([\w./-]+\.java):(\d+):\s*error:"""),
            // Python
            Regex("""File "([\w./-]+\.py)", line (\d+)"""),
            // JavaScript
            Regex("""at\s+(?:.*\()?([\w./-]+\.js):(\d+):\d+"""),
            // C++
            Regex("""([\w./-]+\.cpp):(\d+):\d+:\s*error:"""),
            // Go
            Regex("""([\w./-]+\.go):(\d+):\d+:"""),
            // Rust
            Regex("""-->\s*([\w./-]+\.rs):(\d+):\d+"""),
            // 通用
            Regex("""([\w./-]+\.[a-z]+):(\d+):\s*(error|Error|ERROR|warning|Warning|WARNING)"""),
        ).map { Regex("(?U)" + it.pattern) } // 项目都在「灵码项目」下：\w 也要匹配中文路径
        
        var matchedFile: String? = null
        var matchedLine: Int? = null
        
        // 按行解析
        val lines = text.split("\n")
        for (line in lines) {
            for (pattern in errorPatterns) {
                val match = pattern.find(line)
                // break only leaves the pattern loop; the check after it ends the line scan. A
                // digit run too long for Int gives a null number, so the scan moves on to later
                // lines.
                if (match != null) {
                    matchedFile = match.groupValues[1]
                    matchedLine = match.groupValues[2].toIntOrNull()
                    break
                }
            }
            if (matchedFile != null && matchedLine != null) break
        }
        
        if (matchedFile != null && matchedLine != null) {
            // 构建完整路径
            val filePath = if (matchedFile.startsWith("/")) {
                File(matchedFile)
            } else {
                // 相对路径，尝试在同目录查找
                File(file.parentFile, matchedFile)
            }
            
            if (filePath.exists()) {
                try {
                    // EditorActivity receives the target's directory as project_path, the absolute
                    // file path, and the line number as printed in the message.
                    val intent = Intent(this, EditorActivity::class.java)
                    intent.putExtra("project_path", filePath.parentFile?.absolutePath ?: "")
                    intent.putExtra("file_path", filePath.absolutePath)
                    intent.putExtra("line_number", matchedLine)
                    startActivity(intent)
                    Toast.makeText(this, "跳转到 ${filePath.name}:$matchedLine", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Toast.makeText(this, "跳转失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, "文件不存在: ${filePath.name}", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(this, "未找到可跳转的错误信息\n提示：错误行格式为 文件名:行号", Toast.LENGTH_LONG).show()
        }
    }
}
