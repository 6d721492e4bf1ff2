/*
 * Posts JSON to the same backend as WebViewProxy, without the WebView: each call runs on its own
 * thread through a plain HttpURLConnection and hands the parsed reply to the callback on the main
 * thread. A reply whose success is true goes whole to onSuccess; a reply with success false, an
 * unreadable reply or a network failure goes to onError with a message.
 */
package com.ixrivex.app.network

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object HttpClient {

    const val BASE_URL = "https://app.backend.example/"
    private val handler = Handler(Looper.getMainLooper())

    interface Callback {
        fun onSuccess(data: JSONObject)
        fun onError(message: String)
    }

    fun post(endpoint: String, params: JSONObject, callback: Callback) {
        Thread {
            try {
                val connection = URL(BASE_URL + endpoint).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setRequestProperty("Accept", "application/json")
                connection.doOutput = true
                connection.outputStream.use { it.write(params.toString().toByteArray(Charsets.UTF_8)) }
                // Error statuses still carry the server's JSON reply in errorStream.
                val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
                val reply = JSONObject(stream.bufferedReader(Charsets.UTF_8).use { it.readText() })
                connection.disconnect()
                handler.post {
                    if (reply.optBoolean("success", false)) {
                        callback.onSuccess(reply)
                    } else {
                        callback.onError(reply.optString("message", "操作失败，请稍后重试"))
                    }
                }
            } catch (e: Exception) {
                handler.post { callback.onError("网络异常: ${e.message}") }
            }
        }.start()
    }
}
