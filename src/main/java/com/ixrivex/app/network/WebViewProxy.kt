/*
 * Sends JSON API calls to a backend while sharing one cookie session with a WebView. init binds
 * the WebView, loads the login page and retries on a five-second timer. Calls to post or get are
 * moved onto the main looper. Until a page finishes loading they wait in pendingRequests, and
 * onPageFinished replays them. Each request runs on its own thread through HttpURLConnection: it
 * sends the WebView's cookies and stores one returned cookie back into CookieManager, then
 * delivers the parsed JSON or a message filtered by cleanErrorMessage to ApiCallback on the main
 * thread.
 */
package com.ixrivex.app.network

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import org.json.JSONException
import org.json.JSONObject

/**
 * All state is shared process-wide through this singleton. Requests made before init stay queued
 * until some page load finishes.
 */
object WebViewProxy {

    private const val BASE_URL = "https://app.backend.example/"
    private var webView: WebView? = null
    /**
     * Only onPageFinished sets this. It decides whether post/get queue or send, and whether the
     * init timer retries.
     */
    private var isReady = false
    /**
     * Set by onReceivedError and cleared by each new login-page load, so a page that failed to
     * load does not count as finished.
     */
    private var pageFailed = false
    private var readyCallback: ReadyCallback? = null
    /**
     * Bound to the main looper, so queue changes, timeout checks and every ApiCallback call run on
     * the main thread. This is why pendingRequests is only touched from that thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var currentEndpoint: String = ""
    private var currentParams: JSONObject? = null
    private var currentCallback: ApiCallback? = null
    /**
     * Each entry is a closure that calls doRequest with its captured arguments. Entries run in
     * insertion order.
     */
    private val pendingRequests = mutableListOf<() -> Unit>()
    /**
     * Counts login-page loads. It is compared against maxInitAttempts in the delayed check.
     */
    private var initAttempts = 0
    /**
     * With 3, loads 1 and 2 each get a retry after 5 s. The check after load 3 reports onError,
     * about 15 s after init if no page ever finishes.
     */
    private const val maxInitAttempts = 3

    interface ReadyCallback {
        fun onReady()
        fun onError(message: String)
    }

    interface ApiCallback {
        @Throws(JSONException::class)
        fun onSuccess(data: JSONObject)
        fun onError(message: String)
    }

    /**
     * Must run on the main thread, as WebView requires. Settings and clients are installed before
     * the first load so that onPageFinished from that load is caught.
     */
    fun init(webView: WebView, callback: ReadyCallback? = null) {
        this.webView = webView
        this.readyCallback = callback
        setupWebView(webView)
        loadHomePage()
    }

    private fun loadHomePage() {
        // Incremented before loading, so the first check after init sees 1.
        initAttempts++
        pageFailed = false
        webView?.loadUrl(BASE_URL + "login.php")

        // 设置超时
        handler.postDelayed({
            // Runs 5 s after each load. If a page finished in the meantime, neither branch fires
            // and the chain stops.
            if (!isReady && initAttempts < maxInitAttempts) {
                loadHomePage()
            } else if (!isReady && initAttempts >= maxInitAttempts) {
                readyCallback?.onError("WebView 初始化超时，请检查网络")
            }
        }, 5000)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(webView: WebView) {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            cacheMode = WebSettings.LOAD_DEFAULT

            // The same desktop-browser string is sent by doRequest. The server therefore sees
            // matching user agents from page loads and direct calls.
            userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) " +
                    "AppleWebKit/537.36 (KHTML, like Gecko) " +
                    "Chrome/126.0.0.0 Safari/537.36"
        }

        CookieManager.getInstance().setAcceptCookie(true)
        // Accepting cookies here lets login.php set the session that doRequest later reads for
        // BASE_URL.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // WebViewClient calls this for every finished load, including retries, later
                // navigations and failed loads. A failed load leaves the proxy not ready, so the
                // retry timer goes on; otherwise onReady can fire more than once, and the queue is
                // drained each time.
                if (pageFailed) return
                isReady = true
                readyCallback?.onReady()
                executePendingRequests()
            }

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                pageFailed = true
                // Only failures on a URL containing login.php are reported. The retry timer keeps
                // running either way, so a later onError from the timeout can follow.
                if (failingUrl != null && failingUrl.contains("login.php")) {
                    readyCallback?.onError("页面加载失败: $description")
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Confirming the alert and returning true closes it without showing a dialog, so page
            // scripts are not blocked.
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                result?.confirm()
                return true
            }
        }
    }

    private fun executePendingRequests() {
        // Each queued closure is invoked once and then the list is cleared. Since this runs on the
        // main thread, no post/get block can add entries mid-loop.
        if (isReady) {
            pendingRequests.forEach { it.invoke() }
            pendingRequests.clear()
        }
    }

    /**
     * Can be called from any thread. Posting to the handler orders the isReady check and the queue
     * add on the main thread with executePendingRequests.
     */
    fun post(endpoint: String, params: JSONObject, callback: ApiCallback) {
        handler.post {
            if (!isReady) {
                pendingRequests.add {
                    doRequest("POST", endpoint, params, callback)
                }
            } else {
                doRequest("POST", endpoint, params, callback)
            }
        }
    }

    /**
     * Same queueing as post, with method GET. doRequest writes params as a body only for POST.
     */
    fun get(endpoint: String, params: JSONObject, callback: ApiCallback) {
        handler.post {
            if (!isReady) {
                pendingRequests.add {
                    doRequest("GET", endpoint, params, callback)
                }
            } else {
                doRequest("GET", endpoint, params, callback)
            }
        }
    }

    private fun doRequest(method: String, endpoint: String, params: JSONObject, callback: ApiCallback) {
        // Reads the field once into a local so the null check and later use see the same value.
        val w = webView
        if (w == null) {
            callback.onError("WebView 未初始化")
            return
        }

        currentEndpoint = endpoint
        currentParams = params
        currentCallback = callback

        // Cookies are read on the calling (main) thread before the worker starts. They are sent as
        // a single Cookie header only when non-empty.
        val cookies = CookieManager.getInstance().getCookie(BASE_URL)

        // 使用 HttpURLConnection
        Thread {
            var connection: HttpURLConnection? = null
            try {
                val url = URL(BASE_URL + endpoint)
                // A new connection per call. Nothing here limits how many worker threads run at
                // once.
                connection = url.openConnection() as HttpURLConnection

                connection.requestMethod = method
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36")
                connection.setRequestProperty("Referer", BASE_URL)
                if (cookies != null && cookies.isNotEmpty()) {
                    connection.setRequestProperty("Cookie", cookies)
                }
                // Both connect and read time out after 60 000 ms. A timeout throws into the outer
                // catch as a network error.
                connection.connectTimeout = 60000
                connection.readTimeout = 60000

                if (method == "POST") {
                    // The JSON object is serialized and written as UTF-8 bytes, matching the
                    // Content-Type header.
                    connection.doOutput = true
                    val writer = connection.outputStream
                    writer.write(params.toString().toByteArray(Charsets.UTF_8))
                    writer.flush()
                    writer.close()
                }

                // Reading the status makes the request complete, so response headers are available
                // below.
                val responseCode = connection.responseCode
                
                // 保存服务器返回的 cookie 到 WebView 的 CookieManager
                val setCookieHeader = connection.getHeaderField("Set-Cookie")
                // Only one Set-Cookie value is handled, and only its leading name=value pair. For
                // example, "sid=abc; Path=/; HttpOnly" is stored as "sid=abc" with the fixed
                // domain and path "/"; its other attributes are dropped.
                if (setCookieHeader != null && setCookieHeader.isNotEmpty()) {
                    try {
                        // 解析 Set-Cookie 头，提取 cookie 值
                        val cookiePart = setCookieHeader.split(";").firstOrNull()?.trim()
                        if (cookiePart != null && cookiePart.contains("=")) {
                            // Splitting at the first "=" keeps any "=" inside the value, so
                            // "t=a=b" gives name "t" and value "a=b".
                            val cookieName = cookiePart.substringBefore("=")
                            val cookieValue = cookiePart.substringAfter("=")
                            // 保存到 WebView 的 CookieManager
                            val cookieUrl = "https://app.backend.example"
                            val cookieString = "$cookieName=$cookieValue; domain=.app.backend.example; path=/"
                            CookieManager.getInstance().setCookie(cookieUrl, cookieString)
                            // Flushing writes the cookie to persistent storage so it outlives the
                            // process.
                            CookieManager.getInstance().flush()
                        }
                    } catch (_: Exception) {}
                }
                
                // Status codes 200–299 read the normal stream. Any other code reads errorStream so
                // the server's error body can still be parsed; without a body, inputStream throws
                // the status error.
                val reader = if (responseCode in 200..299) {
                    connection.inputStream.bufferedReader(StandardCharsets.UTF_8)
                } else {
                    (connection.errorStream ?: connection.inputStream).bufferedReader(StandardCharsets.UTF_8)
                }

                val response = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    // Lines are joined without separators, which JSON parsing tolerates.
                    response.append(line)
                }
                reader.close()

                val finalResponse = response.toString()
                // Parsing and callbacks run back on the main thread, whatever the HTTP status.
                handler.post {
                    try {
                        val data = JSONObject(finalResponse)
                        // The body counts as success only if it has a boolean-true "success"
                        // field. A missing field falls through to the error branch.
                        if (data.optBoolean("success", false)) {
                            // If onSuccess throws, the catch below runs as well, so the same
                            // callback can also receive onError for that response.
                            callback.onSuccess(data)
                        } else {
                            val msg = data.optString("message", "")
                            if (msg.isNotEmpty()) {
                                callback.onError(cleanErrorMessage(msg))
                            } else {
                                callback.onError("操作失败，请稍后重试")
                            }
                        }
                    } catch (e: Exception) {
                        // 即使解析 JSON 失败，也要检查响应内容是否包含错误信息
                        try {
                            // Used when the body is not a complete JSON object, such as JSON
                            // surrounded by other text. The first quoted "message" value is taken.
                            val messagePattern = Regex("\"message\"\\s*:\\s*\"([^\"]+)\"")
                            val match = messagePattern.find(finalResponse)
                            if (match != null) {
                                callback.onError(cleanErrorMessage(match.groupValues[1]))
                            } else {
                                // 显示原始响应的前200个字符
                                val preview = if (finalResponse.length > 200) finalResponse.substring(0, 200) + "..." else finalResponse
                                // Only the first 200 characters are shown, plus "..." when
                                // truncated.
                                callback.onError(cleanErrorMessage("服务器响应异常: $preview"))
                            }
                        } catch (_: Exception) {
                            // Last resort that passes the whole body through the filter.
                            callback.onError(cleanErrorMessage("请求失败: $finalResponse"))
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception on the worker, such as a DNS, timeout or stream failure, is
                // reported on the main thread. Its raw text goes through cleanErrorMessage.
                handler.post {
                    callback.onError(cleanErrorMessage("网络异常: ${e.message}"))
                }
            } finally {
                connection?.disconnect()
            }
        }.start()
    }

    fun getCookies(): String {
        // Returns an empty string instead of null when no cookie is stored for BASE_URL.
        return CookieManager.getInstance().getCookie(BASE_URL) ?: ""
    }

    fun destroy() {
        // After this, doRequest finds no WebView and reports onError immediately.
        webView?.destroy()
        webView = null
    }

    /**
     * Tries each source in a fixed order and returns the first hit: the quoted "message" value,
     * the "error" value, extractMessageFromBody, a short plain-text body, a manual "message" scan,
     * a 100-character preview, and finally a text chosen by status code.
     */
    private fun getFriendlyErrorMessage(statusCode: Int, responseBody: String): String {
        // 尝试提取响应中的错误信息
        try {
            val regexMessage = Regex("\"message\"\\s*:\\s*\"([^\"]+)\"")
            val matchMessage = regexMessage.find(responseBody)
            if (matchMessage != null) {
                return matchMessage.groupValues[1]
            }
        } catch (_: Exception) {}

        // 尝试提取其他可能的错误字段
        try {
            val regexError = Regex("\"error\"\\s*:\\s*\"([^\"]+)\"")
            val matchError = regexError.find(responseBody)
            if (matchError != null) {
                return matchError.groupValues[1]
            }
        } catch (_: Exception) {}
        
        // 尝试从响应体中提取有意义的文本
        val extractedMessage = extractMessageFromBody(responseBody)
        if (extractedMessage != null && extractedMessage.isNotEmpty()) {
            return extractedMessage
        }
        
        // 检查是否是纯文本错误消息（不是 JSON）
        val trimmedBody = responseBody.trim()
        // A trimmed body not starting with "{" and shorter than 200 characters is returned as is.
        if (!trimmedBody.startsWith("{") && trimmedBody.length < 200 && trimmedBody.isNotEmpty()) {
            return trimmedBody
        }
        
        // 尝试直接从响应体中提取 message 字段内容
        try {
            if (responseBody.contains("message")) {
                // 使用简单的字符串操作来提取 message 内容
                val messageIndex = responseBody.indexOf("message")
                val colonIndex = responseBody.indexOf(":", messageIndex)
                val quoteStart = responseBody.indexOf("\"", colonIndex)
                val quoteEnd = responseBody.indexOf("\"", quoteStart + 1)
                // The quoteStart > 0 check also rejects -1 when no quote follows the colon.
                if (quoteStart > 0 && quoteEnd > quoteStart) {
                    return responseBody.substring(quoteStart + 1, quoteEnd)
                }
            }
        } catch (_: Exception) {}
        
        // 如果响应体不为空，尝试显示响应内容的前100个字符
        if (responseBody.isNotEmpty()) {
            // For example, a 150-character body becomes its first 100 characters plus "...".
            return if (responseBody.length > 100) {
                responseBody.substring(0, 100) + "..."
            } else {
                responseBody
            }
        }
        
        // 根据 HTTP 状态码返回通用错误信息
        return when (statusCode) {
            // The status-code texts are reached only when responseBody is empty.
            400 -> "请求参数错误"
            401 -> "身份验证失败，请重新登录"
            403 -> "访问被拒绝，请检查权限"
            404 -> "请求的接口不存在"
            405 -> "请求方法不允许"
            408 -> "请求超时，请稍后重试"
            429 -> "请求过于频繁，请稍后重试"
            500 -> "服务器内部错误，请稍后重试"
            502 -> "服务器网关错误"
            503 -> "服务器繁忙，请稍后重试"
            else -> "网络请求失败 (HTTP $statusCode)"
        }
    }

    /**
     * Returns null when no message is found, so the caller moves on to its other fallbacks.
     */
    private fun extractMessageFromBody(body: String): String? {
        // 尝试解析 JSON 响应（可能是字符串形式）
        try {
            var jsonStr = body.trim()
            
            // 处理被引号包裹的 JSON 字符串
            if (jsonStr.startsWith("\"") && jsonStr.endsWith("\"")) {
                // A body sent as a quoted JSON string is unwrapped and unescaped. For example,
                // "{\"message\":\"x\"}" with its outer quotes becomes {"message":"x"}.
                jsonStr = jsonStr.substring(1, jsonStr.length - 1)
                jsonStr = jsonStr.replace("\\\"", "\"").replace("\\\\", "\\")
            }
            
            // 查找 JSON 对象
            val startBrace = jsonStr.indexOf('{')
            val endBrace = jsonStr.lastIndexOf('}')
            // Any text before the first "{" and after the last "}" is cut off before parsing.
            if (startBrace >= 0 && endBrace > startBrace) {
                jsonStr = jsonStr.substring(startBrace, endBrace + 1)
            }
            
            if (jsonStr.startsWith("{") && jsonStr.endsWith("}")) {
                val json = JSONObject(jsonStr)
                // The keys are tried in the order message, error, msg. An empty value counts as
                // missing.
                val msg = json.optString("message", null)
                if (msg != null && msg.isNotEmpty()) return msg
                
                val err = json.optString("error", null)
                if (err != null && err.isNotEmpty()) return err
                
                val errorMsg = json.optString("msg", null)
                if (errorMsg != null && errorMsg.isNotEmpty()) return errorMsg
            }
            
            // 如果不是 JSON，检查是否是简单的文本消息
            // If the text was never trimmed to braces, a short non-JSON text is returned as the
            // message.
            if (!jsonStr.startsWith("{") && jsonStr.length < 200 && jsonStr.isNotEmpty()) {
                return jsonStr
            }
        } catch (_: Exception) {}
        
        // 尝试直接从响应体中查找 "message" 字段的值
        try {
            // Searches the original body, so a quoted-string body whose parsing failed can still
            // match here.
            val messagePattern = Regex("\"message\"\\s*:\\s*\"([^\"]+)\"")
            val match = messagePattern.find(body)
            if (match != null) {
                return match.groupValues[1]
            }
        } catch (_: Exception) {}
        
        return null
    }

    /**
     * The patterns run in order, and each ".*" runs only to the end of the line. The database rule
     * therefore swaps its whole line for a friendly text before the generic removals run.
     */
    private fun cleanErrorMessage(msg: String): String {
        var cleaned = msg
        
        // 隐藏数据库相关错误
        cleaned = cleaned.replace(Regex("数据库连接失败:.*"), "服务器繁忙，请稍后重试")
        cleaned = cleaned.replace(Regex("SQLSTATE\\[.*\\]"), "")
        cleaned = cleaned.replace(Regex("PDOException.*"), "")
        cleaned = cleaned.replace(Regex("Access denied for user.*"), "")
        cleaned = cleaned.replace(Regex("Unknown database.*"), "")
        cleaned = cleaned.replace(Regex("Table '.*' doesn't exist"), "")
        
        // 隐藏服务器地址信息
        cleaned = cleaned.replace("app.backend.example", "服务器")
        // Any scheme and host are replaced. Any path after them remains in the message.
        cleaned = cleaned.replace(Regex("https?://[^/]+"), "服务器")
        
        // 隐藏网络相关错误的详细信息
        cleaned = cleaned.replace(Regex("Unable to resolve host.*"), "网络连接失败，请检查网络设置")
        cleaned = cleaned.replace(Regex("No address associated with hostname.*"), "网络连接失败，请检查网络设置")
        cleaned = cleaned.replace(Regex("failed to connect to.*"), "网络连接失败，请检查网络设置")
        cleaned = cleaned.replace(Regex("Connection refused.*"), "服务器拒绝连接，请稍后重试")
        cleaned = cleaned.replace(Regex("socket.*timeout.*"), "网络连接超时，请检查网络设置")
        // Case-sensitive and unanchored, so "SSL" anywhere in a line replaces the rest of that
        // line.
        cleaned = cleaned.replace(Regex("SSL.*"), "网络连接异常，请稍后重试")
        cleaned = cleaned.replace(Regex("certificate.*"), "网络连接异常，请稍后重试")
        
        // 移除多余的空格和标点
        cleaned = cleaned.trim()
        
        // 如果清理后消息为空或只剩标点，返回默认消息
        if (cleaned.isEmpty() || cleaned == ":" || cleaned.matches(Regex("^[，,、。.\\s]*$"))) {
            return "操作失败，请稍后重试"
        }
        
        return cleaned
    }
}
