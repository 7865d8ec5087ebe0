/*
 * Shows one site full screen in a WebView and sends the page's links, file uploads and downloads
 * on to the device. onCreate sets the layout, hides the system bars, stores the start address in
 * lastURl and calls initWebview. initWebview configures the WebView and installs clients for
 * navigation, file choosing and downloads. Connectivity reports from the base class and the retry
 * button toggle an offline panel and pause or resume the WebView. A file chooser callback is kept
 * in uploadMessage from onShowFileChooser until onActivityResult, which it matches by
 * REQUEST_SELECT_FILE.
 */
package com.application.web

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.Toast
import java.net.URISyntaxException

class MainActivity : BaseActivity() {
    /**
     * Pending answer to the page's file input: any earlier one is cancelled before it is replaced,
     * and it is cleared after use.
     */
    private var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Holds the start address or the last address the page asked for; the retry button reloads it,
     * so it is set even when navigation is refused for lack of network.
     */
    var lastURl = ""
    /**
     * Request code for the file chooser activity; onActivityResult acts only on this value.
     */
    var REQUEST_SELECT_FILE = 11
    private val USERAGENT =
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/77.0.3865.90 Safari/537.36"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // From API 30 both bars are hidden through the insets controller and come back briefly on
        // a swipe; older releases use the full-screen window flag instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.apply {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            // Hide the status bar.
            window.setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        }
        supportActionBar?.hide()
        Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        // Must be set before initWebview, which loads lastURl as the first page.
        this.lastURl = resources.getString(R.string.web_url)
        initWebview()

        val btnRetry :Button = findViewById(R.id.btnRetry)
        btnRetry.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Retry checks the active network directly instead of waiting for the callback.
                // When connected it reloads the last address and hides the offline panel;
                // otherwise it keeps the WebView paused and shows the panel again.
                if(isNetworkConnected(this@MainActivity)) {
                    val webview = findViewById<WebView>(R.id.webview)
                    webview.loadUrl(lastURl)
                    var bar:RelativeLayout = findViewById(R.id.relative_internet)
                    bar.setVisibility(View.GONE)
                    webview.onResume()
                }else {
                    val webview = findViewById<WebView>(R.id.webview)
                    webview.onPause()
                    var bar:RelativeLayout = findViewById(R.id.relative_internet)
                    bar.setVisibility(View.VISIBLE)
                    var toast = Toast.makeText(this@MainActivity, resources.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT)
                    toast.show()
                }
            }
        })
    }

    override fun onNetworkCallback(isConnect: Boolean) {
        // Network callbacks arrive off the main thread, so the view changes are posted to it.
        runOnUiThread(object : Runnable{
            override fun run() {
                // The callback is registered in the base onCreate before setContentView runs, so
                // an early report can find no layout; it is then skipped.
                if(findViewById<RelativeLayout>(R.id.relative_internet)!=null) {
                    if(isConnect){
                        var bar:RelativeLayout = findViewById(R.id.relative_internet)
                        bar.setVisibility(View.GONE)
                        val webview = findViewById<WebView>(R.id.webview)
                        webview.onResume()
                    }else{
                        var bar:RelativeLayout = findViewById(R.id.relative_internet)
                        bar.setVisibility(View.VISIBLE)
                        val webview = findViewById<WebView>(R.id.webview)
                        webview.onPause()
                        var toast = Toast.makeText(this@MainActivity, resources.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT)
                        toast.show()
                    }
                }
            }
        })

    }

    override fun onResume() {
        super.onResume()
        val webview = findViewById<WebView>(R.id.webview)
        // Keeps the WebView's processing in step with the activity; onPause below stops it while
        // the activity is in the background.
        webview.onResume()

    }

    override fun onPause() {
        super.onPause()
        val webview = findViewById<WebView>(R.id.webview)
        webview.onPause()

    }

    fun initWebview() {
        val webSettings = findViewById<WebView>(R.id.webview).settings
        // JavaScript, DOM storage, file and content access, autoplay without a tap and windows
        // opened by script are all turned on for the loaded site.
        webSettings.setJavaScriptEnabled(true)
        webSettings.setDomStorageEnabled(true)
        webSettings.setLoadWithOverviewMode(true)
        webSettings.setAllowFileAccess(true)
        webSettings.setUseWideViewPort(true)
        webSettings.setAllowContentAccess(true)
        webSettings.setMediaPlaybackRequiresUserGesture(false)
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.setUserAgentString(USERAGENT)

        // Lets the page store and send cookies, including cookies from other domains, inside this
        // WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(findViewById(R.id.webview), true)
        CookieManager.getInstance().setAcceptCookie(true)

        val webview = findViewById<WebView>(R.id.webview)
        webview.loadUrl(this.lastURl)
        val pBar = findViewById<RelativeLayout>(R.id.progress)
        pBar.visibility = View.VISIBLE

        findViewById<WebView>(R.id.webview).setWebViewClient((object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // The address is recorded before the network check, so the retry button can later
                // reload a link that was tapped while offline.
                lastURl = request?.url.toString()
                val url = lastURl
                if (isNetworkConnected(this@MainActivity)) {
                    // Phone, messaging and mail links are handed to an outside app, and the
                    // WebView stays on its current page.
                    if (url.startsWith("tel:") || url.startsWith("whatsapp:") || url.startsWith("mailto:")) {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.setData(Uri.parse(url))
                        try {
                            this@MainActivity.startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            // No app for the link, e.g. whatsapp: without WhatsApp installed
                            Toast.makeText(applicationContext, "Cannot Open Link", Toast.LENGTH_LONG).show()
                        }
                    } else if (url.startsWith("http://maps.google.com/") || url.startsWith("https://www.facebook.com/") || url.startsWith("https://twitter.com/") || url.startsWith("https://www.linkedin.com/") || url.startsWith("https://www.instagram.com/") || url.startsWith("https://m.youtube.com/") || url.startsWith("https://t.me/") || url.startsWith("https://pinterest.com/")) {
                        // Links to the listed sites open in whatever app handles them, not inside
                        // the WebView.
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.setData(Uri.parse(url))
                        this@MainActivity.startActivity(intent)
                    } else if (url.startsWith("intent")) {
                        val intent = try {
                            // Turns an intent: address into an Intent; a malformed one is dropped
                            // by returning true, so the WebView never tries to load it.
                            Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        } catch (e: URISyntaxException) {
                            return true
                        }
                        // Only activities that accept browsable links can receive it, and any
                        // explicit component or selector named in the address is dropped.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.setComponent(null)
                        intent.setSelector(null)
                        if (intent.resolveActivity(this@MainActivity.packageManager) != null) {
                            this@MainActivity.startActivity(intent)
                        } else {
                            // Target app is missing: offer its store page instead, when the link names it
                            val marketIntent = Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + intent.getPackage()))
                            // With no package in the address the store address contains null, but
                            // this check keeps it from being started, and then nothing opens.
                            if (intent.getPackage() != null && marketIntent.resolveActivity(this@MainActivity.packageManager) != null) {
                                this@MainActivity.startActivity(marketIntent)
                                return true
                            }
                        }
                    } else if (url.startsWith("market")) {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.setData(Uri.parse(url))
                        // Opened only when some app handles the store address; otherwise the link
                        // is ignored and the WebView stays on its page.
                        if (intent.resolveActivity(this@MainActivity.packageManager) != null) {
                            this@MainActivity.startActivity(intent)
                            return true
                        }
                    } else {
                        // Every other address loads in this WebView, with the progress panel shown
                        // until onPageFinished hides it.
                        var webview: WebView = findViewById(R.id.webview)
                        webview.loadUrl(url)
                        var progress:RelativeLayout = findViewById(R.id.progress)
                        progress.setVisibility(View.VISIBLE)
                    }
                } else {
                    // Offline: the page is not loaded, the offline panel is shown and the WebView
                    // stays paused until retry or the network callback restores it.
                    var bar:RelativeLayout = findViewById(R.id.relative_internet)
                    bar.setVisibility(View.VISIBLE)
                    var webview: WebView = findViewById(R.id.webview)
                    webview.onPause()
                    var toast = Toast.makeText(this@MainActivity, resources.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT)
                    toast.show()
                }
                // Always true: every branch above either hands the link elsewhere or loads it
                // itself, so the WebView never follows a link on its own.
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                val pBar = findViewById<RelativeLayout>(R.id.progress)
                pBar.visibility = View.GONE
            }
        }))
        findViewById<WebView>(R.id.webview).setWebChromeClient(
            object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: WebChromeClient.FileChooserParams
            ): Boolean {
                // An earlier chooser that was never answered is cancelled with null before the new
                // callback takes its place.
                if (uploadMessage != null) {
                    uploadMessage!!.onReceiveValue(null)
                    uploadMessage = null
                }
                uploadMessage  = filePathCallback
                val intent: Intent = fileChooserParams.createIntent()
                try {
                    startActivityForResult(intent, REQUEST_SELECT_FILE)
                } catch (e: ActivityNotFoundException) {
                    uploadMessage  = null
                    Toast.makeText(
                        applicationContext,
                        "Cannot Open File Chooser",
                        Toast.LENGTH_LONG
                    ).show()
                    // Returning false tells the WebView this callback will not be invoked;
                    // clearing the field keeps a stray result from reaching it.
                    return false
                }
                return true
            }
        })
        findViewById<WebView>(R.id.webview)
            .setDownloadListener(DownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
                val request = try {
                    DownloadManager.Request(Uri.parse(url))
                } catch (e: IllegalArgumentException) {
                    // DownloadManager takes only http and https addresses, not blob: or data:
                    Toast.makeText(applicationContext, "Cannot Download File", Toast.LENGTH_LONG).show()
                    return@DownloadListener
                }
                // The system notification stays visible during the download and after it
                // completes.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // The file is saved to the public Downloads folder under a name guessed from the
                // address, Content-Disposition and MIME type; for example, an address ending in
                // /report.pdf with no disposition gives report.pdf.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                    URLUtil.guessFileName(url, contentDisposition, mimeType))
                val dManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                dManager.enqueue(request)
                Toast.makeText(applicationContext, "Downloading File", Toast.LENGTH_LONG).show()
            })
    }

    override fun onBackPressed() {
        // Back first walks the WebView's history; only at its start does it ask before leaving.
        if (findViewById<WebView>(R.id.webview).canGoBack()) {
            findViewById<WebView>(R.id.webview).goBack()
        } else {
            AlertDialog.Builder(this).run {
                setMessage("Are you sure you want to exit?")
                setNegativeButton("cancel") { dialog, which ->
                    dialog.dismiss()
                }
                setPositiveButton("OK"){
                        dialog, which ->
                    dialog.dismiss()
                    // Falls through to the default back handling, which leaves the activity once
                    // the user confirms.
                    super.onBackPressed()
                }
                create().show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_SELECT_FILE) {
            if (uploadMessage == null) return
            // parseResult turns the result into the chosen Uris, or null when the chooser was
            // cancelled, which ends the page's upload request; clearing the field lets the next
            // chooser start fresh.
            uploadMessage?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            uploadMessage = null
        }

    }

}
