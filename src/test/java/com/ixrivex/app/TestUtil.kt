/*
 * Test helpers shared by the app's Robolectric tests: waiting for replies that background threads
 * post to the main looper, and doing the host's part for the hidden WebView of WebViewProxy.
 */
package com.ixrivex.app

import android.app.Activity
import android.os.Looper
import android.webkit.WebView

import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Runs the main looper until the condition holds; fails after the timeout. */
fun waitFor(timeoutMs: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        Thread.sleep(20)
    }
}

/** Posts JSON straight to the stand-in backend, as another client would, and returns its reply. */
fun postToBackend(url: String, body: JSONObject): JSONObject {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.doOutput = true
    connection.outputStream.use { it.write(body.toString().toByteArray()) }
    return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
}

/** Uploads a one-file project for the user the way UploadProjectActivity does (upload_project.php). */
fun uploadProject(userId: Int, name: String, language: String) {
    val zip = ByteArrayOutputStream()
    ZipOutputStream(zip).use { it.putNextEntry(ZipEntry("main.py")); it.write("print('hi')\n".toByteArray()) }
    val reply = postToBackend("https://upload.example/upload_project.php", JSONObject().put("user_id", userId)
        .put("name", name).put("language", language).put("file", Base64.getEncoder().encodeToString(zip.toByteArray())))
    assertTrue(reply.toString(), reply.getBoolean("success"))
}

/** Robolectric's WebView loads nothing: tell WebViewProxy that its page has finished. */
fun finishProxyPage(activity: Activity) {
    val webView = activity.findViewById<WebView>(R.id.webViewProxy)
    shadowOf(webView).webViewClient.onPageFinished(webView, "https://app.backend.example/login.php")
}

/**
 * FileProvider keeps each authority's roots in a static cache, which outlives a test in
 * Robolectric's shared sandbox while the storage folders are made anew for each test.
 */
fun resetFileProviderRoots() {
    val cache = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
    cache.isAccessible = true
    (cache.get(null) as MutableMap<*, *>).clear()
}
