/*
 * Warms the Ace editor page during the splash: a WebView loads assets/ace/index.html once, so the
 * WebView engine and the page's files are already loaded when the editor opens them. onReady runs
 * when the page has finished loading.
 */
package com.ixrivex.app

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient

object AceWebViewCache {

    /**
     * Held here so the warmed WebView outlives the splash; it is built on the application context,
     * so it keeps no activity alive.
     */
    private var webView: WebView? = null

    @SuppressLint("SetJavaScriptEnabled")
    fun init(context: Context, onReady: () -> Unit) {
        webView = WebView(context.applicationContext).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    onReady()
                }
            }
            loadUrl("file:///android_asset/ace/index.html")
        }
    }
}
