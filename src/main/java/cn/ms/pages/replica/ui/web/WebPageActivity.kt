/*
 * Shows a single web page in a WebView inside a SimplePageActivity layout, with a top progress bar
 * and a title line that follows the page. onCreate configures the view, installs a chrome client
 * for progress and title and a view client that keeps navigation inside the view, then picks the
 * start URL. The address comes from the "url" extra if it is http(s), else from urlFor applied to
 * the "clickName" extra, else from fallbackUrl. The view is kept in web so onBackPressed can walk
 * its history and onDestroy can release it.
 */
package cn.ms.pages.replica.ui.web

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.RequiresApi

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/**
 * 通用 WebView 页面。
 *
 * 接收 `url`（直链）或 `clickName`（点击事件名，由本类映射到对应搜索引擎主页）。
 * 同时把加载进度显示在顶部进度条。
 */
open class WebPageActivity(
    layout: Int,
    title: String,
    private val fallbackUrl: String = "https://www.baidu.com"
) : SimplePageActivity(layout, title) {

    /**
     * Null until onCreate finds the view and again after onDestroy; when it is null, onBackPressed
     * uses default handling.
     */
    private var web: WebView? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the layout has no such WebView, onCreate returns here, so no client is set, nothing
        // is loaded and web stays null.
        val view = findViewById<WebView>(R.id.forum_context) ?: return
        web = view

        with(view.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = true
            displayZoomControls = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        val bar = findViewById<ProgressBar>(R.id.progressbar)
        val titleView = findViewById<TextView>(R.id.boSearchTitleId)
        // Starts with pageTitle; onPageStarted then replaces it with the URL, and onReceivedTitle
        // replaces that with the document title once one arrives.
        titleView?.text = pageTitle
        view.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(v: WebView?, newProgress: Int) {
                bar?.progress = newProgress
                // The bar hides once progress reaches 100 and shows again for any lower value,
                // such as when a new navigation starts.
                bar?.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
            }

            override fun onReceivedTitle(v: WebView?, t: String?) {
                if (!t.isNullOrBlank()) titleView?.text = t
            }
        }
        view.webViewClient = object : WebViewClient() {
            @RequiresApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                // 仅在当前 WebView 内加载 http/https，其余 scheme 一律拦截。
                if (isHttp(req.url.toString())) v.loadUrl(req.url.toString())
                // Returning true cancels the default navigation, so the loadUrl call above is the
                // only way a link opens.
                return true
            }

            @Deprecated("旧版回调，targetSdk 24 以下才会走")
            override fun shouldOverrideUrlLoading(v: WebView, url: String): Boolean {
                if (isHttp(url)) v.loadUrl(url)
                return true
            }

            override fun onPageStarted(v: WebView?, url: String?, favicon: Bitmap?) {
                if (!url.isNullOrBlank()) titleView?.text = url
            }
        }
        val target = intent.getStringExtra("url")?.takeIf { isHttp(it) }
            ?: urlFor(intent.getStringExtra("clickName"))
            ?: fallbackUrl
        view.loadUrl(target)
    }

    private fun isHttp(url: String): Boolean {
        val lower = url.lowercase()
        return lower.startsWith("http://") || lower.startsWith("https://")
    }

    /**
     * 系统返回键：webview 能回退就先回退一格，否则交给默认处理。
     */
    override fun onBackPressed() {
        val view = web
        if (view != null && view.canGoBack()) view.goBack()
        else super.onBackPressed()
    }

    override fun onDestroy() {
        // 销毁时停止加载并释放 webview，再清掉引用。
        web?.let {
            it.stopLoading()
            it.destroy()
        }
        web = null
        super.onDestroy()
    }

    /**
     * 点击事件名 → URL。
     * 不在映射里的值返回 null，由 [fallbackUrl] 接住。
     */
    private fun urlFor(clickName: String?): String? = when (clickName) {
        "daKaiClick", "zhanWaiClick", "chuanKou1Click", "baiDuClick" -> "https://www.baidu.com"
        "biYingClick", "chuanKou2Click" -> "https://cn.bing.com"
        "souGouClick", "chuanKou3Click" -> "https://www.sogou.com"
        "yandexClick", "chuanKou4Click" -> "https://yandex.com"
        "kuaKeClick" -> "https://www.kuaike.com"
        else -> null
    }
}
