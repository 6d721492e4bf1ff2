/*
 * Exposes the account endpoints (login, registration, captcha, password recovery and reset) as
 * blocking JSON-over-HTTP calls. Each public method builds a JSONObject of fields and passes it to
 * request, which POSTs it to BASE_URL plus the endpoint name and parses the whole reply as one
 * JSON object. The method then maps the reply's "success", "message" and optional "data" object
 * into a response class or a Pair. Calls share no state, and each opens and closes its own
 * connection.
 */
package com.ixrivex.app.network

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object ApiClient {

    /**
     * The trailing slash lets endpoints be plain file names, so "login.php" resolves to BASE_URL
     * followed by login.php.
     */
    private const val BASE_URL = "https://api.service.example/"

    data class LoginResponse(
        val success: Boolean,
        val message: String,
        val userId: Int? = null,
        val username: String? = null,
        val email: String? = null,
        val nickname: String? = null,
        val bio: String? = null
    )

    data class RegisterResponse(
        val success: Boolean,
        val message: String,
        val userId: Int? = null,
        val username: String? = null,
        val email: String? = null
    )

    /**
     * A body is written only for POST with non-null params, so params passed with GET are ignored.
     * Network failures and a reply that is not valid JSON propagate as exceptions, because nothing
     * here catches them.
     */
    private fun request(endpoint: String, method: String = "GET", params: JSONObject? = null): JSONObject {
        val url = URL("$BASE_URL$endpoint")
        val connection = url.openConnection() as HttpURLConnection
        connection.apply {
            requestMethod = method
            // The timeouts are in milliseconds, so connecting and each read may each block for up
            // to 30 seconds.
            connectTimeout = 30000
            readTimeout = 30000
            setRequestProperty("Content-Type", "application/json")
            doInput = true
        }
        try {
            if (method == "POST" && params != null) {
                connection.doOutput = true
                val outputStream: OutputStream = connection.outputStream
                outputStream.write(params.toString().toByteArray(Charsets.UTF_8))
                outputStream.flush()
                outputStream.close()
            }
            /**
             * Reading the status code sends the request and waits for the reply headers.
             */
            val responseCode = connection.responseCode
            // Non-2xx responses still carry a JSON body, read from the error stream; without a
            // body, inputStream throws the status error as an IOException
            val inputStream = if (responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream ?: connection.inputStream
            }
            val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
            val response = StringBuilder()
            var line: String? = reader.readLine()
            while (line != null) {
                // Lines are joined without separators, which leaves the JSON meaning unchanged
                // because newlines are only whitespace there.
                response.append(line)
                line = reader.readLine()
            }
            reader.close()
            return JSONObject(response.toString())
        } finally {
            connection.disconnect()
        }
    }

    fun login(account: String, password: String): LoginResponse {
        val params = JSONObject().apply {
            put("account", account)
            put("password", password)
        }
        val json = request("login.php", "POST", params)
        // If "data" is absent, every optional field stays null. If "data" is present but lacks a
        // key, optInt gives 0 and optString gives "".
        val data = json.optJSONObject("data")
        return LoginResponse(
            success = json.optBoolean("success", false),
            message = json.optString("message", ""),
            userId = data?.optInt("user_id"),
            username = data?.optString("username"),
            email = data?.optString("email"),
            nickname = data?.optString("nickname"),
            bio = data?.optString("bio")
        )
    }

    fun register(username: String, password: String, email: String = "", captcha: String = ""): RegisterResponse {
        val params = JSONObject().apply {
            put("username", username)
            put("password", password)
            // Email and captcha are sent only together, and captcha is sent even when empty once
            // an email is given.
            if (email.isNotEmpty()) {
                put("email", email)
                put("captcha", captcha)
            }
        }
        val json = request("register.php", "POST", params)
        val data = json.optJSONObject("data")
        return RegisterResponse(
            success = json.optBoolean("success", false),
            message = json.optString("message", ""),
            userId = data?.optInt("user_id"),
            username = data?.optString("username"),
            email = data?.optString("email")
        )
    }

    fun sendCaptcha(email: String): Pair<Boolean, String> {
        val params = JSONObject().apply { put("email", email) }
        val json = request("send_captcha.php", "POST", params)
        // A missing "success" counts as failure and a missing "message" becomes "".
        return Pair(json.optBoolean("success", false), json.optString("message", ""))
    }

    fun forgotPassword(email: String): Pair<Boolean, String> {
        val params = JSONObject().apply { put("email", email) }
        val json = request("forgot_password.php", "POST", params)
        return Pair(json.optBoolean("success", false), json.optString("message", ""))
    }

    fun resetPassword(email: String, captcha: String, newPassword: String): Pair<Boolean, String> {
        val params = JSONObject().apply {
            put("email", email)
            put("captcha", captcha)
            put("new_password", newPassword)
        }
        val json = request("reset_password.php", "POST", params)
        return Pair(json.optBoolean("success", false), json.optString("message", ""))
    }
}
