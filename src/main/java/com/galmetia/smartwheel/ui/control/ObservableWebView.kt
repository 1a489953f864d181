/*
 * Extends the platform WebView with a scroll-to-bottom check, a ?lang= suffix on loaded and posted
 * URLs, and three inner helpers that link page events to the app. GeneralWebClient passes
 * navigation, page-finished and error events to a WebClientCallback. CustomChromeClient logs
 * console output and turns the page's file chooser into a camera-or-gallery chooser launched from
 * a fragment. GNJavaScriptInterface lets page script open URLs, report a registered email, query
 * NFC and ask to close. The view holds the state these helpers share: the pending file-path
 * callback, the footer height and the listeners.
 */
package com.galmetia.smartwheel.ui.control

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.nfc.NfcManager
import android.os.Build
import android.provider.MediaStore
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.Fragment

import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.log.L

import java.io.File

import okhttp3.OkHttpClient
import okhttp3.Request

class ObservableWebView : WebView {

    interface OnScrollChangeListener {
        fun onScrollChange(v: ObservableWebView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int)
    }

    // JS interface result callback
    interface OnResultCallback {
        fun onRegisteredEmail(email: String)
        fun onWebViewClose()
    }

    // main client callback, send to [GeneralWebClient]
    interface WebClientCallback {
        /**
         * Returning true makes GeneralWebClient load the URL into this view; returning false drops
         * the navigation, because the client always reports it as handled.
         */
        fun shouldOverrideUrlLoading(url: String): Boolean
        /**
         * Receives a negative WebViewClient network error code, an HTTP status code such as 404,
         * or null when the platform supplied no error object.
         */
        fun onReceivedErrors(errorCode: Int?)
        fun onPageFinished(url: String?)
    }

    private var mWebClientCallback: WebClientCallback? = null
    /**
     * Set when the page opens a file chooser and read through getFilePathCallback by whoever
     * handles the chooser's activity result; it stays null until a chooser is shown.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    private var mOnScrollChangedListener: OnScrollChangeListener? = null
    private var mOnResultCallback: OnResultCallback? = null
    /**
     * Pixels at the bottom of the content covered by a footer; subtracted in isScrollToBottom and
     * reset to 0 whenever a page finishes loading.
     */
    private var mFooterViewHeight = 0

    /*
     * Get the HTML content height in pixels
     */
    private val htmlContentHeight: Float
        get() {
            // contentHeight is in CSS pixels, so scaling by density gives device pixels: 1000 at
            // density 2.0 gives 2000f.
            val heightInPx = contentHeight * resources.displayMetrics.density
            return heightInPx.toFloat()
        }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    init {
        // Keeps the default user agent and appends the ";/IN_WEBVIEW" suffix, which every server
        // this view requests from will see.
        settings.userAgentString = settings.userAgentString + ";/IN_WEBVIEW"
        // web contents debugging only outside the "pro" flavor
        setWebContentsDebuggingEnabled(!"pro".equals("pro"))
        // Lets drawing capture the whole document rather than only the visible part, at a cost in
        // speed and memory.
        enableSlowWholeDocumentDraw()
    }


    /**
     * Set up web client callback
     */
    fun setWebClient(webClientCallback: WebClientCallback) {
        mWebClientCallback = webClientCallback
        // Call this before loading a page so that navigation, finish and error events reach the
        // callback.
        webViewClient = GeneralWebClient(mWebClientCallback!!)
    }

    /**
     * Setup web view chrome
     */
    fun setWebChromeClient(fragment: Fragment) {
        // console message will be sent here
        webChromeClient = CustomChromeClient(fragment)
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }

    /**
     * Use JS Interface
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun useJSInterface(fragment: Fragment, resultCallback: OnResultCallback? = null) {
        settings.javaScriptEnabled = true
        // Page script reaches these methods as window.WebViewInterface.
        addJavascriptInterface(GNJavaScriptInterface(fragment), JS_INTERFACE_NAME)
        // With a null resultCallback, registration and close requests from the page are only
        // logged.
        mOnResultCallback = resultCallback
    }

    /**
     * Use JS Interface with a custom object
     */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    fun useJSInterface(webViewCallback: Any, interfaceName:String= JS_INTERFACE_NAME) {
        settings.javaScriptEnabled = true
        // Only the methods of webViewCallback annotated with @JavascriptInterface can be called
        // from script, under interfaceName.
        addJavascriptInterface(webViewCallback, interfaceName)
    }

    /**
     * Set the file the camera writes its photo to
     * when the file chooser is shown
     */
    @TargetApi(Build.VERSION_CODES.O)
    fun setImageFile(imageFile: File?) {
        (webChromeClient as CustomChromeClient).photoFile = imageFile
    }

    /**
     * Load URL with specific ?lang=
     */
    fun loadLocaleUrl(url: String, locale: String?) {
        // With a locale, "?lang=" and the locale are appended as they are, so "/help" with "en"
        // loads "/help?lang=en"; with null the URL loads unchanged.
        if (locale == null) {
            loadUrl(url)
        } else {
            val builder = StringBuilder(url)
            val formattedUrl = builder.append("?lang=").append(locale).toString()
            loadUrl(formattedUrl)
        }
    }

    /**
     * Post URL with specific ?lang=
     */
    override fun postUrl(url: String, postData: ByteArray) {
        val builder = StringBuilder(url)
        // Unlike loadLocaleUrl, the locale here always comes from Utils.getCurrentLocale for this
        // view's context.
        val formattedUrl = builder.append("?lang=").append(Utils.getCurrentLocale(context)).toString()
        super.postUrl(formattedUrl, postData)
    }

    fun getFilePathCallback(): ValueCallback<Array<Uri>>? {
        return mFilePathCallback
    }

    fun setFooterViewHeight(height: Int) {
        mFooterViewHeight = height
    }

    fun setOnScrollChangedListener(onScrollChangedListener: OnScrollChangeListener) {
        mOnScrollChangedListener = onScrollChangedListener
    }

    override fun onScrollChanged(l: Int, t: Int, oldL: Int, oldT: Int) {
        // The listener runs after the platform has handled the scroll and receives both the new
        // and the previous offsets.
        super.onScrollChanged(l, t, oldL, oldT)
        if (mOnScrollChangedListener != null) {
            mOnScrollChangedListener!!.onScrollChange(this, l, t, oldL, oldT)
        }
    }

    fun isScrollToBottom(): Boolean {
        // Returns false while no content has been measured. Otherwise, with content 2000px, view
        // 800px and footer 100px, it reports the bottom once scrollY reaches 1100.
        return if (htmlContentHeight == 0f) false else scrollY >= htmlContentHeight - measuredHeight - mFooterViewHeight
    }

    // main client
    private inner class GeneralWebClient(val callback: WebClientCallback): WebViewClient() {
        // time for debug
        private var mTime: Long = 0

        // fetches the URL with OkHttp, adding the "X-PASS-TOKEN" header
        private fun getPaResponse(url: String?): WebResourceResponse? {
            return try {
                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(url!!.trim())
                    .addHeader("X-PASS-TOKEN", "PASS_TOKEN_PLACEHOLDER")
                    .build()
                val response = client.newCall(request).execute()
                WebResourceResponse(null, response.header("content-encoding", "utf-8"), response.body()?.byteStream())
            } catch (e: java.lang.Exception) {
                null
            }

        }

        // let the callback decide whether the URL is loaded
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // A null request still yields the string "null", since toString is called on the
            // nullable Uri.
            val url = request?.url.toString()
            if (callback.shouldOverrideUrlLoading(url)) {
                view?.loadUrl(url)
            }
            // Always claims the navigation, so the WebView never follows a link by itself; a URL
            // is loaded only when the callback agrees.
            return true
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Start time for the load duration logged in onPageFinished.
            mTime = System.currentTimeMillis()
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            // Elapsed milliseconds are divided by 1000, so 1500 ms logs as 1.5 sec. The next line
            // clears the footer height, so isScrollToBottom ignores the previous page's footer
            // until it is set again.
            L.w(TAG, "onPageFinished ($url), time = ${(System.currentTimeMillis() - mTime) / 1E3F} sec")
            (view as ObservableWebView).setFooterViewHeight(0)
            // and then send to client finished
            callback.onPageFinished(url)
        }

        private fun onHandleErrorCode(errorCode: Int?) {
            // The ERROR_* cases match the negative network codes from onReceivedError, while 404
            // and 500 arrive as HTTP status codes from onReceivedHttpError. Any other value, null
            // included, gets the generic message.
            when(errorCode) {
                ERROR_HOST_LOOKUP -> L.e(TAG, "onReceiveError: ERROR_HOST_LOOKUP")
                ERROR_TIMEOUT -> L.e(TAG, "onReceiveError: ERROR_TIMEOUT")
                ERROR_CONNECT -> L.e(TAG, "onReceiveError: ERROR_CONNECT")
                404 -> L.e(TAG, "onReceiveError: 404 NOT FOUND")
                500 -> L.e(TAG, "onReceiveError: 500 Internal Server Error")
                else -> L.e(TAG, "onReceiveError: $errorCode")
            }
        }

        /**
         * Used on API 23 and later, where the error object carries the code. This override does
         * not call super, so the deprecated overload below is not reached from here.
         */
        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedError(view: WebView?,
                                     request: WebResourceRequest?,
                                     error: WebResourceError?) {
            onHandleErrorCode(error?.errorCode)
            callback.onReceivedErrors(error?.errorCode)
        }

        /**
         * Fires for HTTP error responses of the page and of its subresources, so one page may
         * report several codes.
         */
        override fun onReceivedHttpError(view: WebView?,
                                         request: WebResourceRequest?,
                                         errorResponse: WebResourceResponse?) {
            L.e(TAG, "onReceiveHttpError: $errorResponse")
            onHandleErrorCode(errorResponse?.statusCode)
            callback.onReceivedErrors(errorResponse?.statusCode)
        }

        /**
         * Deprecated overload that older platforms call instead of the one above; both log and
         * forward the same way.
         */
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            onHandleErrorCode(errorCode)
            callback.onReceivedErrors(errorCode)
        }
    }

    // handle photo choosing and console message
    private inner class CustomChromeClient(val fragment: Fragment): WebChromeClient() {

        /**
         * Set through setImageFile. When it is non-null, the camera intent is told to write its
         * picture to this file's Uri.
         */
        var photoFile: File? = null

        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            if (consoleMessage != null) {
                // Formats as "message (source: line)", for example "x is undefined (app.js: 12)".
                val log = consoleMessage.message() + " " + "(" + consoleMessage.sourceId() + ": " +
                        consoleMessage.lineNumber() + ")"
                // Tags come from the host fragment's class name; LOG level goes straight to the
                // platform Log.v instead of L.
                when (consoleMessage.messageLevel()) {
                    ConsoleMessage.MessageLevel.ERROR -> L.e(this@CustomChromeClient.fragment::class.java.simpleName, log)
                    ConsoleMessage.MessageLevel.WARNING -> L.w(this@CustomChromeClient.fragment::class.java.simpleName, log)
                    ConsoleMessage.MessageLevel.DEBUG -> L.d(this@CustomChromeClient.fragment::class.java.simpleName, log)
                    ConsoleMessage.MessageLevel.TIP -> L.i(this@CustomChromeClient.fragment::class.java.simpleName, log)
                    ConsoleMessage.MessageLevel.LOG -> Log.v(this@CustomChromeClient.fragment::class.java.simpleName, log)
                    else -> { L.e(TAG, "onConsoleMessage error: wrong level, log = [$log]") }
                }
            }
            // Returning true marks every message as handled, so the WebView does not log it again.
            return true
        }

        override fun onShowFileChooser(
            view: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: WebChromeClient.FileChooserParams
        ): Boolean {
            // Kept on the outer view so the fragment can fetch it with getFilePathCallback when
            // the result for request 87 arrives. Returning true below obliges that code to invoke
            // it, with null on cancel.
            mFilePathCallback = filePathCallback

            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // The capture intent is offered in the chooser whether or not a camera app resolves;
            // this check only decides whether its extras are added.
            if (intent.resolveActivity(view.context.packageManager) != null) {
                intent.putExtra("PhotoPath", "")
                photoFile?.let { file ->
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file))
                }
            }

            // Picker limited to openable image files. It is the chooser's main intent, with the
            // camera as an extra initial choice.
            val i = Intent(Intent.ACTION_GET_CONTENT)
            i.addCategory(Intent.CATEGORY_OPENABLE)
            i.type = "image/*"

            val chooserIntent = Intent(Intent.ACTION_CHOOSER)
            chooserIntent.putExtra(Intent.EXTRA_INTENT, i)
            chooserIntent.putExtra(Intent.EXTRA_TITLE, resources.getString(R.string.webview_image_chooser_title))
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(intent))
            // request code for the image result
            fragment.startActivityForResult(chooserIntent, 87)
            return true
        }
    }

    // JavascriptInterface for the page to call into the app: opening a URL, account registration, NFC check, closing
    private inner class GNJavaScriptInterface(val fragment: Fragment) {

        /**
         * Interface methods run on a WebView background thread, not the main thread, so any
         * callbacks reached from them run there too.
         */
        @JavascriptInterface
        fun onOpenURL(url: String) {
            L.d(TAG, "onOpenURL: $url")
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // NEW_TASK lets the viewer start in its own task. A URL that no app can handle throws
            // ActivityNotFoundException.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            fragment.startActivity(intent)
        }

        @JavascriptInterface
        fun onRegisteredAccount(email: String) {
            L.d(TAG, "email received: $email")
            mOnResultCallback?.onRegisteredEmail(email)
        }

        @JavascriptInterface
        fun onCheckNFC(): Boolean {
            // The fragment must be attached, because a null context makes the cast throw. The
            // adapter is null on devices without NFC, so the result is true only when NFC exists
            // and is switched on.
            val nfcManager = fragment.context?.getSystemService(Context.NFC_SERVICE) as NfcManager
            val nfcAdapter = nfcManager.defaultAdapter
            L.d(TAG, "onCheckNFC: NFC support = ${nfcAdapter != null}, enabled = ${nfcAdapter != null && nfcAdapter.isEnabled}")
            return nfcAdapter != null && nfcAdapter.isEnabled
        }

        @JavascriptInterface
        fun onWebViewClose() {
            L.w(TAG, "onWebViewClose")
            // Forwarded to the OnResultCallback given to useJSInterface, if there is one; the view
            // itself does nothing to close.
            mOnResultCallback?.onWebViewClose()
        }
    }

    companion object {
        const val TAG = "ObservableWebView"
        /**
         * Default name under which page script reaches the interface, as window.WebViewInterface.
         */
        const val JS_INTERFACE_NAME = "WebViewInterface"
    }
}
