/*
 * Drives MainActivity through Robolectric shadows and checks how its webview behaves. It covers
 * URL routing, external and intent links, the offline bar and its network callback, the file
 * chooser, downloads, back navigation and lifecycle forwarding. Helpers build fake requests and
 * resolvable intents and read started intents. Most tests reach the activity through the lazy
 * properties, which launch it on first use.
 */
package com.application.web

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance per test, so each test gets a fresh controller.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * Lazy, so first use runs setup(); a test that steps the controller itself must not touch this
     * or the lazy views.
     */
    private val activity: MainActivity by lazy { controller.setup().get() }
    private val webView by lazy { activity.findViewById<WebView>(R.id.webview) }
    private val offlineBar by lazy { activity.findViewById<View>(R.id.relative_internet) }
    private val progress by lazy { activity.findViewById<View>(R.id.progress) }
    /**
     * Reading this sets up the activity first, so tests change connectivity only after launch.
     */
    private val connectivity by lazy { activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }

    /**
     * Offline means three effects at once: the bar is visible, the webview is paused and the
     * no_internet_connection toast is the latest one.
     */
    private fun assertOffline() {
        assertEquals(View.VISIBLE, offlineBar.visibility)
        assertTrue(shadowOf(webView).wasOnPauseCalled())
        assertEquals(activity.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast())
    }

    /**
     * Runs queued main-thread work; tests call it after network callbacks and dialog clicks before
     * asserting.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The proxy answers only getUrl and returns null for every other method, so a call to a
     * boolean method such as isForMainFrame would throw on unboxing.
     */
    private fun route(url: String): Boolean {
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, method, _ ->
            if (method.name == "getUrl") Uri.parse(url) else null
        } as WebResourceRequest
        return shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request)
    }

    /**
     * Makes the shadow package manager resolve exactly this intent to an installed-looking
     * activity.
     */
    private fun resolves(intent: Intent) {
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.app"; name = "Main" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(intent, info)
    }

    /**
     * Each call pops one started intent, so a later call sees only activities started after that.
     */
    private fun nextStarted() = shadowOf(activity).nextStartedActivity

    /**
     * Minimal chooser parameters whose createIntent asks for any content type.
     */
    private fun chooser(): WebChromeClient.FileChooserParams = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }

    @Test
    fun mainScreenLoadsTheSiteFullScreen() {
        assertFalse(activity.actionBar!!.isShowing)
        assertFalse(activity.window.decorView.rootWindowInsets.isVisible(WindowInsets.Type.statusBars()))
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(webView.settings.userAgentString.contains("Chrome/77"))
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertEquals("https://example.com/", shadowOf(webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, progress.visibility)
        // The progress view stays visible until the client reports that the page has finished.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://example.com/")
        assertEquals(View.GONE, progress.visibility)
    }

    @Test
    fun linksLoadInTheWebViewOrOpenOutside() {
        // Hiding progress first means VISIBLE afterwards proves that routing showed it.
        progress.visibility = View.GONE
        assertTrue(route("https://example.com/page"))
        assertEquals("https://example.com/page", shadowOf(webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, progress.visibility)
        // Same-site links load inside the webview and start no activity.
        assertNull(nextStarted())

        // With back history present, zero goBack calls show that external links leave the page
        // where it is.
        shadowOf(webView).setCanGoBack(true)
        route("tel:123")
        assertEquals(Uri.parse("tel:123"), nextStarted().data)
        assertEquals(0, shadowOf(webView).goBackInvocations)
        // An https link to t.me still opens outside, and the webview keeps its URL.
        route("https://t.me/someone")
        assertEquals(Intent.ACTION_VIEW, nextStarted().action)
        assertEquals("https://example.com/page", shadowOf(webView).lastLoadedUrl)

        // From here, starting an unresolvable intent throws, so the whatsapp link fails with a
        // toast while routing still reports it handled.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(route("whatsapp://send?text=hi"))
        assertEquals("Cannot Open Link", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun intentAndMarketLinksOpenWhatResolves() {
        val app = Intent(Intent.ACTION_VIEW, Uri.parse("foo://bar")).setPackage("com.example.app")
            .addCategory(Intent.CATEGORY_BROWSABLE)
        val link = "intent://bar#Intent;scheme=foo;package=com.example.app;end"
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.app"))

        // With only the store resolvable, the link falls back to the market page for its package.
        resolves(market)
        assertTrue(route(link))
        assertEquals(market.data, nextStarted().data)

        // Once the app resolves, the same link opens the app directly.
        resolves(app)
        route(link)
        assertEquals("com.example.app", nextStarted().`package`)

        route("market://details?id=com.example.app")
        assertEquals(market.data, nextStarted().data)
        assertEquals(0, shadowOf(webView).goBackInvocations)
        // Market links neither go back nor raise a dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun linksOfflineShowTheBar() {
        shadowOf(connectivity).setDefaultNetworkActive(false)
        // Offline, routing still returns true but loads nothing, so the start URL remains.
        assertTrue(route("https://example.com/page"))
        assertOffline()
        assertEquals("https://example.com/", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun retryReloadsOnlyWhenConnected() {
        val retry = activity.findViewById<View>(R.id.btnRetry)
        shadowOf(connectivity).setDefaultNetworkActive(false)
        retry.performClick()
        assertOffline()

        shadowOf(connectivity).setDefaultNetworkActive(true)
        // Retry loads lastURl, so setting it shows which URL the reload uses.
        activity.lastURl = "https://example.com/last"
        retry.performClick()
        assertEquals("https://example.com/last", shadowOf(webView).lastLoadedUrl)
        assertEquals(View.GONE, offlineBar.visibility)
    }

    @Test
    fun networkCallbackShowsAndHidesTheBar() {
        // single() also checks that the activity registered exactly one callback.
        val callback = shadowOf(connectivity).networkCallbacks.single()
        callback.onLost(connectivity.activeNetwork!!)
        idle()
        assertOffline()

        callback.onAvailable(connectivity.activeNetwork!!)
        idle()
        assertEquals(View.GONE, offlineBar.visibility)

        // A second network (netId 2): losing one of two networks keeps the bar hidden, and it
        // appears only when both are lost.
        val wifi = ShadowNetwork.newInstance(2)
        callback.onAvailable(wifi)
        callback.onLost(connectivity.activeNetwork!!)
        idle()
        assertEquals(View.GONE, offlineBar.visibility)
        callback.onLost(wifi)
        idle()
        assertOffline()

        // Destroying the activity must unregister its callback.
        controller.pause().stop().destroy()
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
    }

    @Test
    fun fileChooserResultReachesThePage() {
        // The framework's FileChooserParams.parseResult goes through WebViewFactory's provider
        // statics, which Robolectric lacks; these proxies return the result intent's data on
        // RESULT_OK and null otherwise.
        val statics = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, method, args ->
            if (method.name == "parseFileChooserResult" && args[0] == Activity.RESULT_OK) arrayOf((args[1] as Intent).data) else null
        }
        val provider = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider::class.java)) { _, method, _ ->
            if (method.name == "getStatics") statics else null
        }
        ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance", provider)
        var received: Array<Uri>? = null
        // Opening the chooser must return true and start an activity for result with
        // REQUEST_SELECT_FILE.
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { received = it }, chooser()))
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(activity.REQUEST_SELECT_FILE, request.requestCode)

        val file = Uri.parse("content://files/1")
        // Delivers the result back through onActivityResult, which hands the parsed URIs to the
        // page's callback.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), received)
    }

    @Test
    fun fileChooserErrorPaths() {
        val client = shadowOf(webView).webChromeClient
        // Starts non-null, so null afterwards proves that opening a second chooser cancelled the
        // first callback.
        var first: Array<Uri>? = arrayOf()
        client.onShowFileChooser(webView, ValueCallback { first = it }, chooser())
        client.onShowFileChooser(webView, ValueCallback { }, chooser())
        assertNull(first)

        // With unresolvable intents throwing, the chooser cannot start: the client returns false
        // and shows a toast.
        shadowOf(activity.application).checkActivities(true)
        assertFalse(client.onShowFileChooser(webView, ValueCallback { }, chooser()))
        assertEquals("Cannot Open File Chooser", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadIsEnqueuedToDownloads() {
        // The file name comes from the content-disposition header, and the destination lands in
        // the public Download folder.
        shadowOf(webView).downloadListener.onDownloadStart("https://example.com/get?id=7", "ua",
            "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        val manager = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, manager.requestCount)
        val request = shadowOf(manager.getRequest(0))
        assertEquals(Uri.parse("https://example.com/get?id=7"), request.uri)
        assertTrue(request.destination.path!!.endsWith("/Download/report.pdf"))
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.notificationVisibility)
        assertEquals("Downloading File", ShadowToast.getTextOfLatestToast())

        // A data: URL is refused, so the request count stays at 1 and an error toast appears.
        shadowOf(webView).downloadListener.onDownloadStart("data:text/plain,hi", "ua", "", "text/plain", 2)
        assertEquals(1, manager.requestCount)
        assertEquals("Cannot Download File", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backGoesBackThenAsksBeforeLeaving() {
        // With history the back press goes back once and no dialog appears; without history a
        // dialog asks first.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        shadowOf(webView).setCanGoBack(false)
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        activity.onBackPressed()
        // Negative keeps the activity open, and positive finishes it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun webViewPausesAndResumesWithTheScreen() {
        // create() alone leaves the webview unresumed; resume and pause on the screen forward to
        // it.
        val created = controller.create().get().findViewById<WebView>(R.id.webview)
        assertFalse(shadowOf(created).wasOnResumeCalled())
        controller.start().resume()
        assertTrue(shadowOf(created).wasOnResumeCalled())
        controller.pause()
        assertTrue(shadowOf(created).wasOnPauseCalled())
    }
}
