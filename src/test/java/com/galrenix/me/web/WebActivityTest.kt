/*
 * Exercises WebActivity's web client, chrome client, error fragment, file chooser, fullscreen
 * video, pop-up windows, lifecycle hooks and Saver preferences under Robolectric. Each test first
 * runs MainActivity, so WebActivity is built from the intent the launcher really sends.
 * Robolectric's WebView shadow records loaded URLs, history, reloads and pause/resume calls, and
 * the tests check those records and the clients' return values. For the file chooser test, a proxy
 * provider is placed in WebViewFactory by reflection only while the result is delivered.
 */
package com.galrenix.me.web

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.galrenix.me.MainActivity
import com.galrenix.me.R
import com.galrenix.tmplib.CompatibilityActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val start = app.getString(R.string.start_url)
    private val white = "https://" + app.getString(R.string.white_url)

    /** Starts WebActivity with the intent that the launcher sends. */
    private fun launch(): ActivityController<WebActivity> {
        // Only the launcher's side effect is used here: it records the intent for WebActivity on
        // the application, and the next line takes that intent.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        return Robolectric.buildActivity(WebActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    }

    private val WebActivity.page get() = findViewById<WebView>(R.id.webView)

    /**
     * Minimal chooser parameters: open one file of any type, and createIntent gives the
     * GET_CONTENT intent the activity launches.
     */
    private class Params : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }

    /**
     * This request is not for the main frame, so the error test shows that even a subresource
     * failure brings up the error fragment.
     */
    private class SubresourceRequest : WebResourceRequest {
        override fun getUrl() = Uri.parse("https://example.com/style.css")
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Stands in for the browser engine, which parses what the file chooser returns. */
    private fun engineParsingPickedFiles(on: Boolean) = ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance",
        if (!on) null else proxy(WebViewFactoryProvider::class.java) {
            // The outer proxy answers every provider call with this Statics proxy. That proxy
            // answers every call with a one-element array holding the data Uri of the Intent
            // passed as the second argument.
            proxy(WebViewFactoryProvider.Statics::class.java) { args -> arrayOf((args[1] as Intent).data) }
        })

    /**
     * Any interface method on the proxy returns answer(args); a call without arguments gets an
     * empty array instead of null.
     */
    private fun <T> proxy(type: Class<T>, answer: (Array<Any?>) -> Any?) =
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, _, args -> answer(args ?: arrayOf()) }

    @Test
    fun loadsUrlKeepsLinksAndGoesBack() {
        val controller = launch()
        val activity = controller.get()
        val page = shadowOf(activity.page)
        assertTrue(activity.page.settings.javaScriptEnabled)
        // History is filled by hand, so that back later has the start page to return to.
        page.pushEntryToHistory(start)
        // True means the client handled the link itself: an https address is loaded into the same
        // WebView.
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(activity.page, "https://example.com/next"))
        assertEquals("https://example.com/next", page.lastLoadedUrl)
        // A tel: link is not loaded into the page (lastLoadedUrl stays the same); its Uri becomes
        // the data of a started intent.
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(activity.page, "tel:123"))
        assertEquals("https://example.com/next", page.lastLoadedUrl)
        assertEquals(Uri.parse("tel:123"), shadowOf(activity).nextStartedActivity.data)
        page.pushEntryToHistory("https://example.com/next")
        // The activity's pause and resume must reach the WebView's onPause and onResume.
        controller.pause().resume()
        assertTrue(page.wasOnPauseCalled() && page.wasOnResumeCalled())
        // With two history entries, back must go back inside the page, so the url returns to
        // start.
        activity.onBackPressed()
        assertEquals(start, activity.page.url)
    }

    @Test
    fun whiteUrlOpensCompatibility() {
        val activity = launch().get()
        val client = shadowOf(activity.page).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(activity.page, white))
        assertEquals(start, shadowOf(activity.page).lastLoadedUrl)
        assertEquals(CompatibilityActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // A finished page whose address extends the white one also starts CompatibilityActivity.
        client.onPageFinished(activity.page, white + "/done")
        assertEquals(CompatibilityActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun errorShowsFragmentAndReloadHidesIt() {
        val activity = launch().get()
        shadowOf(activity.page).webViewClient.onReceivedError(activity.page, SubresourceRequest(), null)
        // Fragment commits run later; executing the pending ones makes the fragment findable now.
        activity.fragmentManager.executePendingTransactions()
        assertEquals(View.INVISIBLE, activity.page.visibility)
        // Child 1 of the fragment's view acts as reload: one click reloads once, removes the
        // fragment and makes the page visible again.
        val fragment = activity.fragmentManager.findFragmentById(R.id.exceptionContainer) as ExceptionFragment
        (fragment.exceptionView as ViewGroup).getChildAt(1).performClick()
        activity.fragmentManager.executePendingTransactions()
        assertEquals(1, shadowOf(activity.page).reloadInvocations)
        assertNull(activity.fragmentManager.findFragmentById(R.id.exceptionContainer))
        assertEquals(View.VISIBLE, activity.page.visibility)
    }

    @Test
    fun errorAfterStateSavedShowsFragmentOnReturn() {
        val controller = launch()
        val activity = controller.get()
        // After the state is saved, a plain commit() throws. So the error arrives while the
        // activity is stopped, and the fragment is expected to appear only after restart and
        // resume.
        controller.pause().saveInstanceState(Bundle()).stop()
        shadowOf(activity.page).webViewClient.onReceivedError(activity.page, SubresourceRequest(), null)
        controller.restart().resume()
        activity.fragmentManager.executePendingTransactions()
        assertTrue(activity.fragmentManager.findFragmentById(R.id.exceptionContainer) is ExceptionFragment)
    }

    @Test
    fun fileChooserHandsPickedFileToPage() {
        val activity = launch().get()
        val chrome = shadowOf(activity.page).webChromeClient
        var picked: Array<Uri>? = null
        // Returning true takes over the callback; the chooser intent is then started for a result
        // with REQUEST_SELECT_FILE.
        assertTrue(chrome.onShowFileChooser(activity.page, ValueCallback { picked = it }, Params()))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(WebActivity.REQUEST_SELECT_FILE, started.requestCode)
        val file = Uri.parse("content://files/1")
        // The provider is set only around receiveResult, so any result parsing that goes through
        // the WebView provider returns the data Uri. It is reset to null right after.
        engineParsingPickedFiles(true)
        shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_OK, Intent().setData(file))
        engineParsingPickedFiles(false)
        assertArrayEquals(arrayOf(file), picked)
        // The pending callback is expected to be cleared once it has been answered.
        assertNull(activity.uploadMessage)
    }

    @Test
    fun fileChooserWithoutChooserAppReturnsFalse() {
        val activity = launch().get()
        // With checkActivities on, startActivity throws when no activity resolves the intent. The
        // client must then return false and keep no callback.
        shadowOf(app).checkActivities(true)
        val chrome = shadowOf(activity.page).webChromeClient
        assertFalse(chrome.onShowFileChooser(activity.page, ValueCallback { }, Params()))
        assertNull(activity.uploadMessage)
    }

    @Test
    fun fullscreenVideoShowsRefusesSecondAndLeavesOnBack() {
        val activity = launch().get()
        val chrome = shadowOf(activity.page).webChromeClient
        val container = activity.findViewById<FrameLayout>(R.id.customViewContainer)
        var hidden = 0
        val video = View(activity)
        // Each callback counts how often its view was told to hide.
        chrome.onShowCustomView(video) { hidden++ }
        assertSame(video, container.getChildAt(0))
        assertEquals(View.VISIBLE, container.visibility)
        assertEquals(View.GONE, activity.page.visibility)
        // A second custom view while one is showing is refused at once: only its callback fires,
        // so hidden becomes 10.
        chrome.onShowCustomView(View(activity)) { hidden += 10 }
        assertEquals(10, hidden)
        // Back in fullscreen is consumed and hides the first view: hidden goes from 10 to 11, the
        // container empties and the page shows again.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(11, hidden)
        assertEquals(0, container.childCount)
        assertEquals(View.VISIBLE, activity.page.visibility)
        assertTrue(chrome.videoLoadingProgressView is ProgressBar)
    }

    @Test
    fun createWindowHandsNewWebViewToTransport() {
        val activity = launch().get()
        val transport = activity.page.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        // With isDialog false and isUserGesture true, the new WebView must be added as a child of
        // the page and placed in the message's transport.
        assertTrue(shadowOf(activity.page).webChromeClient.onCreateWindow(activity.page, false, true, message))
        assertSame(activity.page.getChildAt(0), transport.webView)
        // Closing the pop-up through its own chrome client removes it from the page.
        shadowOf(transport.webView).webChromeClient!!.onCloseWindow(transport.webView)
        assertEquals(0, activity.page.childCount)
    }

    @Test
    fun stopLeavesFullscreenAndSavesLastUrl() {
        val controller = launch()
        val activity = controller.get()
        var hidden = false
        shadowOf(activity.page).webChromeClient.onShowCustomView(View(activity)) { hidden = true }
        // Stopping while in fullscreen hides the custom view and shows the page again. The current
        // address, start, is written to Saver as the end URL.
        controller.pause().stop()
        assertTrue(hidden)
        assertEquals(View.VISIBLE, activity.page.visibility)
        assertEquals(start, Saver(app).get_endurl())
    }

    @Test
    fun saverKeepsValuesAcrossInstances() {
        // One Saver writes and a new one reads, so the values must outlive the instance.
        Saver(app).run {
            save_source("ads"); save_fireurl("https://f/"); save_endurl("https://e/")
            saveIsSaveUrl(true); saveIsBackLoad(true)
        }
        val saver = Saver(app)
        assertEquals(listOf("ads", "https://f/", "https://e/"), listOf(saver.get_source(), saver.get_fireurl(), saver.get_endurl()))
        assertTrue(saver.IsSaveUrl && saver.getIsBackLoad())
    }

    @Test
    fun backgroundLoadKeepsLinksInSplashWeb() {
        val activity = launch().get()
        // The background load goes to the separate splash_web view, and that view's client also
        // keeps links inside it.
        activity.background_load_url("https://example.com/bg")
        val splash = activity.findViewById<WebView>(R.id.splash_web)
        assertEquals("https://example.com/bg", shadowOf(splash).lastLoadedUrl)
        assertTrue(shadowOf(splash).webViewClient.shouldOverrideUrlLoading(splash, "https://example.com/bg2"))
        assertEquals("https://example.com/bg2", shadowOf(splash).lastLoadedUrl)
    }
}
