/*
 * WebActivity shows a single WebView that loads the URL passed in as an intent extra by the
 * companion's Load helper, and handles the browser work around it. The inner myWebViewClient keeps
 * links inside the view, hands non-web schemes to other apps, opens CompatibilityActivity when a
 * URL contains the white_url string, and shows an error fragment on load errors; ReloadPage
 * removes that fragment again. The inner myWebChromeClient shows fullscreen video in a separate
 * container, sends file-chooser requests through startActivityForResult with results delivered in
 * onActivityResult, and builds child WebViews for popups. Both inner classes share state kept in
 * the activity: the pending upload callbacks, the current custom view and its callback. On stop,
 * the current URL is handed to Saver.
 */
package com.galrenix.me.web

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.galrenix.me.R
import com.galrenix.tmplib.CompatibilityActivity

class WebActivity : AppCompatActivity() {
    /****  FILE PROCESSING  */
    var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Single-Uri upload callback, set by showUploadDialog and cleared in onActivityResult once the
     * result is delivered; uploadMessage above is the array form used by onShowFileChooser.
     */
    private var mUploadMessage: ValueCallback<Uri>? = null

    /****  TOOLS  */
    private lateinit var webView: WebView
    private var mWebViewClient: myWebViewClient? = null
    /**
     * Kept as a field so hideCustomView can call this client's onHideCustomView directly.
     */
    private var mWebChromeClient: myWebChromeClient? = null
    /**
     * Assigned only in showExceptionFragment; ReloadPage removes this same instance.
     */
    lateinit var mException: ExceptionFragment
    /**
     * Read from resources in onCreate; both myWebViewClient callbacks match it as a substring of
     * the URL.
     */
    private lateinit var white_url: String

    /*** USER SAVER TOOL */
    private lateinit var saver: Saver

    /**
     * Initial step loading url to BG
     * @param url
     */
    fun background_load_url(url: String) {
        // Sets up the splash_web view with nearly the same settings as the main view, but with its
        // own plain clients and none of the popup or error handling.
        val mBackgroundWebView: WebView = findViewById(R.id.splash_web)
        mBackgroundWebView.settings.setJavaScriptEnabled(true)
        mBackgroundWebView.settings.setDisplayZoomControls(true)
        mBackgroundWebView.settings.setSupportZoom(true)
        mBackgroundWebView.settings.setPluginState(WebSettings.PluginState.ON)
        mBackgroundWebView.settings.setAllowFileAccess(true)
        mBackgroundWebView.settings.setAllowContentAccess(true)
        // File URLs may not read other files or content from other origins, even though file and
        // content access are allowed.
        mBackgroundWebView.settings.setAllowFileAccessFromFileURLs(false)
        mBackgroundWebView.settings.setAllowUniversalAccessFromFileURLs(false)
        mBackgroundWebView.settings.setAppCacheEnabled(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(false)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(mBackgroundWebView, true)
        }
        mBackgroundWebView.settings.setSavePassword(true)
        mBackgroundWebView.settings.setUseWideViewPort(true)
        mBackgroundWebView.settings.setLoadWithOverviewMode(true)
        mBackgroundWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Every link is loaded into this same view, and returning true stops WebView's
                // default handling.
                mBackgroundWebView.loadUrl(url)
                return true
            }
        }
        mBackgroundWebView.webChromeClient = WebChromeClient()
        mBackgroundWebView.loadUrl(url)
    }

    /**
     * Called from onReceivedError. INVISIBLE hides the page but keeps its layout space, and a new
     * fragment replaces any earlier one in exceptionContainer.
     */
    fun showExceptionFragment() {
        webView.visibility = View.INVISIBLE
        val fragmentTransaction = fragmentManager.beginTransaction()
        mException = ExceptionFragment()
        fragmentTransaction.replace(R.id.exceptionContainer, mException)
        // An error can arrive after the state is saved; the fragment is still shown on return.
        fragmentTransaction.commitAllowingStateLoss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before any loading starts, because the clients compare every URL against it.
        white_url = getString(R.string.white_url)
        saver = Saver(this)
        // Lives in the companion, so this reset applies across all instances.
        is_first_load = true
        setContentView(R.layout.web_activity)
        webView = findViewById(R.id.webView)
            //****IMPORTANT SETTINGS  */
        webView.settings.javaScriptEnabled = true
        //set zoom
        webView.settings.displayZoomControls = true
        webView.settings.setSupportZoom(true)

        //set plugins
        webView.settings.pluginState = WebSettings.PluginState.ON
        //set storage access
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        webView.settings.allowFileAccessFromFileURLs = false
        webView.settings.allowUniversalAccessFromFileURLs = false
        webView.settings.setAppCacheEnabled(true)
        webView.settings.savePassword = true
        webView.settings.useWideViewPort = true

        //support multi-windows
        webView.settings.setSupportMultipleWindows(true)
        //****IMPORTANT SETTINGS  */

        webView.settings.loadWithOverviewMode = true

        // Together with multiple-window support, this sends window.open calls from scripts to
        // onCreateWindow, even without a user gesture.
        webView.settings.javaScriptCanOpenWindowsAutomatically = true

        webView.settings.domStorageEnabled = true

        /****DEBUG_MODE  */
        mWebViewClient = myWebViewClient()
        // The client is attached before the first loadUrl, so the first page already goes through
        // its URL checks.
        webView.webViewClient = mWebViewClient
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(false)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        }
        mWebChromeClient = myWebChromeClient()
        webView.webChromeClient = mWebChromeClient
        //FULL SCREEN
        customViewContainer = findViewById(R.id.customViewContainer)
        // hideSystemUI and showSystemUI dereference this with !!, so they rely on onCreate having
        // run first.
        mDecorView = window.decorView
        //FULL SCREEN
        // The "URL" extra must be present, as put by Load; starting this activity without extras
        // throws at extras!!. The value is kept in the companion, so it is shared by every
        // instance.
        main_url = intent.extras!![URL_FLAG] as String?
        Log.d(TAG, "onCreate: mainurl $main_url")
        webView.loadUrl(main_url)
    }

    /*******WEBVIEW MAIN TOOLS  */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Which chooser path is used depends on the API level: 5.0 and later use onShowFileChooser
        // with REQUEST_SELECT_FILE, older versions use showUploadDialog with
        // FILECHOOSER_RESULTCODE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == REQUEST_SELECT_FILE) {
                if (uploadMessage == null) return
                // parseResult gives the picked URIs, or null when the user cancels. The callback
                // gets one answer and is then cleared, so the next chooser starts fresh.
                val results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent)
                uploadMessage!!.onReceiveValue(results)
                uploadMessage = null
            }
        } else if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage) return
            var result: Uri? = null
            // A cancelled or empty result sends null, which tells the page that no file was
            // picked.
            if (intent != null && resultCode == RESULT_OK) {
                result = intent.data
            }
            mUploadMessage!!.onReceiveValue(result)
            mUploadMessage = null
        } else {
            // Only reached below 5.0 for request codes other than FILECHOOSER_RESULTCODE.
            Toast.makeText(applicationContext, "Failed to Upload Image", Toast.LENGTH_LONG).show()
        }
        super.onActivityResult(requestCode, resultCode, intent)
    }

    override fun onBackPressed() {
        // Goes back in page history only. On the first page nothing happens and the activity stays
        // open.
        if (webView.canGoBack()) {
            webView.goBack()
        }
    }

    override fun onPause() {
        super.onPause()
        // Pauses the WebView along with the activity; onResume below resumes it in step.
        webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    override fun onStop() {
        super.onStop()
        // Leaves fullscreen first, so the custom view is taken out of its container and its
        // callback is told before the app goes to the background.
        if (inCustomView()) {
            hideCustomView()
        }
        // url is null until a page has started loading; only a real URL is saved.
        if (webView.url != null) {
            saver.save_endurl(webView.url)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
// if the user is currently watching fullscreen take it out of full screen
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (inCustomView()) {
                hideCustomView()
                return true
            }
            else if (mCustomView == null) {
                if (webView.canGoBack()) {
                    webView.goBack()
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /********** FULL SCREEN MODE  */
    //FULL SCREEN FUNCTIONING
    var mDecorView: View? = null
    private var customViewContainer: FrameLayout? = null // FullScreen view Container 1
    private var mCustomView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    private fun hideSystemUI() {
        // Immersive sticky mode hides the status and navigation bars; a swipe shows them briefly,
        // then they hide again.
        mDecorView!!.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    private fun showSystemUI() {
        // Each assignment replaces the whole flag value, so the view ends with only
        // SYSTEM_UI_FLAG_LAYOUT_STABLE, which brings the bars back.
        mDecorView!!.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        mDecorView!!.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        mDecorView!!.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    fun inCustomView(): Boolean {
        // True while a fullscreen video view from onShowCustomView is on screen.
        return mCustomView != null
    }

    fun hideCustomView() {
        // Goes through the chrome client so the container, the callback and the system bars are
        // all restored together.
        mWebChromeClient!!.onHideCustomView()
    }

    /*** RELOAD PAGE WHEN ONLINE AGAIN */
    fun ReloadPage(view: View) {
        // Reloads the page and removes the ExceptionFragment last set by showExceptionFragment,
        // then shows the WebView again.
        webView.reload()
        val ftr = fragmentManager.beginTransaction()
        ftr.remove(mException)
        ftr.commit()
        webView.visibility = View.VISIBLE
    }
    //WEB CHROME CLIENT

    inner class myWebChromeClient : WebChromeClient() {
        private var mVideoProgressView: View? = null
        override fun getVideoLoadingProgressView(): View? {
            // Inflated on first request and then reused for later videos.
            if (mVideoProgressView == null) {
                val inflater = LayoutInflater.from(this@WebActivity)
                mVideoProgressView = inflater.inflate(R.layout.load_prog, null)
            }
            return mVideoProgressView
        }

        override fun onShowCustomView(view: View, requestedOrientation: Int, callback: WebChromeClient.CustomViewCallback) {
            // The requested orientation is ignored; both overloads share the same handling.
            onShowCustomView(view, callback)
        }

        override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
            // A second fullscreen request while one is showing is refused at once by telling its
            // callback that the view is hidden.
            if (mCustomView != null) {
                callback.onCustomViewHidden()
                return
            }
            mCustomView = view
            // The page is hidden (GONE) while the video fills customViewContainer.
            webView.visibility = View.GONE
            customViewContainer!!.visibility = View.VISIBLE
            customViewContainer!!.addView(view)
            customViewCallback = callback
            hideSystemUI()
        }

        override fun onHideCustomView() {
            super.onHideCustomView()
            // Also called from hideCustomView, so this returns early when no video is showing.
            if (mCustomView == null) return
            customViewContainer!!.visibility = View.GONE
            mCustomView!!.visibility = View.GONE
            customViewContainer!!.removeView(mCustomView)
            // Tells WebView that fullscreen has ended, so the page's video leaves fullscreen
            // state.
            customViewCallback!!.onCustomViewHidden()
            mCustomView = null
            webView.visibility = View.VISIBLE
            showSystemUI()
        }

        // For Android 5.0+
        override fun onShowFileChooser(mWebView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
            // Double check that we don't have any existing callbacks
            uploadMessage?.let {
                // WebView waits for each callback to be answered, so any earlier unanswered
                // request gets null before the new one is stored.
                it.onReceiveValue(null)
                uploadMessage = null
            }
            uploadMessage = filePathCallback
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The intent is built from the page's accept types and options.
                fileChooserParams.createIntent()
            } else {
                null
            }
            try {
                // If no app can handle the intent, the callback is dropped and false is returned,
                // so WebView does not wait for a result.
                startActivityForResult(intent, REQUEST_SELECT_FILE)
            } catch (e: ActivityNotFoundException) {
                uploadMessage = null
                return false
            }
            return true
        }

        protected fun openFileChooser(uploadMsg: ValueCallback<Uri>?) {
            showUploadDialog(uploadMsg)
        }

        override fun openFileChooser(uploadMsg: ValueCallback<Uri>?, acceptType: String?, capture: String?) {
            showUploadDialog(uploadMsg)
        }

        /**
         * Any openable file type is offered; the picked file comes back in onActivityResult under
         * FILECHOOSER_RESULTCODE.
         */
        fun showUploadDialog(uploadMsg: ValueCallback<Uri>?) {
            mUploadMessage = uploadMsg
            val i = Intent(Intent.ACTION_GET_CONTENT)
            i.addCategory(Intent.CATEGORY_OPENABLE)
            i.type = "*/*"
            startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE)
        }

        /**
         * The new WebView is added as a child of the opener view. It is handed to WebView through
         * the WebViewTransport in resultMsg, and sendToTarget then loads the popup's content into
         * it.
         */
        override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
            Log.d("M_WebActivity", "on create window $resultMsg")
            val mNewWebView = WebView(this@WebActivity)
            mNewWebView.settings.javaScriptEnabled = true
            mNewWebView.settings.setSupportZoom(true)
            mNewWebView.settings.builtInZoomControls = true
            mNewWebView.settings.pluginState = WebSettings.PluginState.ON
            mNewWebView.settings.allowFileAccessFromFileURLs = false
            mNewWebView.settings.allowUniversalAccessFromFileURLs = false
            mNewWebView.settings.setSupportMultipleWindows(true)

            view!!.addView(mNewWebView)
            val transport = resultMsg!!.obj
            (transport as WebView.WebViewTransport).webView = mNewWebView
            resultMsg.sendToTarget()
            // A plain client keeps the popup's links inside the popup view.
            mNewWebView.webViewClient = object : WebViewClient() {}
            // A popup that closes itself is taken off the page.
            mNewWebView.webChromeClient = object : WebChromeClient() {
                override fun onCloseWindow(window: WebView) {
                    view.removeView(window)
                    window.destroy()
                }
            }
            return true
        }
    }

    //CLIENTS FOR WEB & CHROME  */
    inner class myWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            if (url.contains(white_url)) {
                startActivity(Intent(this@WebActivity, CompatibilityActivity::class.java))
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (url.contains(white_url)) {
                // Caught here before loading as well, and true keeps the matching page out of the
                // WebView.
                startActivity(Intent(this@WebActivity, CompatibilityActivity::class.java))
                return true
            }
            // Schemes that WebView cannot load (tel:, mailto:, intent:) go to the app that handles
            // them, if there is one.
            if (!URLUtil.isValidUrl(url)) {
                try {
                    val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    // With component and selector cleared, the intent is resolved by its action
                    // and data alone, and only to activities that accept BROWSABLE.
                    intent.component = null
                    intent.selector = null
                    startActivity(intent)
                } catch (e: Exception) {
                    Log.d(TAG, "no app for $url")
                }
                return true
            }
            // Valid web URLs stay in this same view rather than opening an outside browser.
            view.loadUrl(url)
            return true
        }

        override fun onReceivedError(view: WebView?, req: WebResourceRequest?, rerr: WebResourceError?) {
            // This overload runs for errors on any resource of the page, not only the main frame,
            // so a failed subresource also brings up the error screen.
            super.onReceivedError(view, req, rerr)
            showExceptionFragment()
        }
    }

    companion object {
        /**
         * The two request codes tell onActivityResult which chooser path sent the result.
         */
        private const val FILECHOOSER_RESULTCODE = 1
        const val REQUEST_SELECT_FILE = 100
        private const val TAG = "myapp"

        /*** GLOBAL VARIABLES*/
        private const val URL_FLAG = "URL"
        /**
         * Kept in the companion, so it is shared by every instance and set again on each onCreate.
         */
        private var main_url: String? = ""

        /*** FIRST LOAD */
        var is_first_load = true
        fun Load(ctx: Context, url: String) {
            val intent = Intent(ctx, WebActivity::class.java)
            // NEW_TASK lets ctx be a non-Activity context, such as the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra(URL_FLAG, url)
            ctx.startActivity(intent)
        }
    }
}
