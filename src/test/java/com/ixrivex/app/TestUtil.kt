/*
 * Test helpers shared by the app's Robolectric tests: waiting for replies that background threads
 * post to the main looper, and doing the host's part for the hidden WebView of WebViewProxy.
 */
package com.ixrivex.app

import android.app.Activity
import android.os.Looper
import android.webkit.WebView

import org.robolectric.Shadows.shadowOf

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
