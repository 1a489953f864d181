/*
 * Loads args.url into the page's ObservableWebView under a light title bar that shows args.title.
 * The page's script can report a registered email, which is stored in Config, or ask to close,
 * which navigates up from this page on the main thread. The home button first walks back through
 * the web history and leaves the page only when there is none.
 */
package com.galmetia.smartwheel.ui.help

import android.os.Bundle
import android.view.View
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.data.entities.TitleBarInfo
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.ui.TitleBarPage
import com.galmetia.smartwheel.ui.control.ObservableWebView
import com.galmetia.smartwheel.ui.control.TitleBar
import com.galmetia.smartwheel.ui.theme.AppTheme

/**
 * Shows the page at args.url in a web view under args.title (sign up, forgotten password, mail
 * verification).
 */
class BaseWebPage : TitleBarPage() {

    companion object {
        private const val TAG = "BaseWebPage"
    }

    private val args: BaseWebPageArgs by navArgs()

    override fun layoutResId(): Int = R.layout.page_base_web

    override fun setupTitleBar(): TitleBarInfo {
        return TitleBarInfo(appTheme = AppTheme.LIGHT, homeButton = TitleBar.HomeButton.BACK, dividerVisible = false)
    }

    override fun onHomeClicked(v: View) {
        // Home steps back through the web view's history first.
        val webView = view?.findViewById<ObservableWebView>(R.id.web_view)
        // The == true test also covers a missing web view, which falls through to the normal home
        // action.
        if (webView?.canGoBack() == true) {
            webView.goBack()
        } else {
            super.onHomeClicked(v)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A null title shows as an empty title rather than the text "null".
        TitleBar.inst()?.setTitle(args.title ?: "", AppTheme.LIGHT, TitleBar.HomeButton.BACK)

        view.findViewById<ObservableWebView>(R.id.web_view)?.apply {
            setWebClient(object : ObservableWebView.WebClientCallback {
                // Links stay in this web view.
                override fun shouldOverrideUrlLoading(url: String): Boolean = true

                override fun onReceivedErrors(errorCode: Int?) {
                }

                override fun onPageFinished(url: String?) {
                }
            })
            // The page calls back from the JavaScript thread.
            useJSInterface(this@BaseWebPage, object : ObservableWebView.OnResultCallback {
                override fun onRegisteredEmail(email: String) {
                    // Sign in fills its user name from this.
                    Config.registeredEmail = email
                }

                override fun onWebViewClose() {
                    // post moves the navigation onto the UI thread. view is read again inside the
                    // runnable because the page may have lost its view before the message runs.
                    this@BaseWebPage.view?.post {
                        this@BaseWebPage.view?.let { Navigation.findNavController(it).navigateUp() }
                    }
                }
            })
            L.d(TAG, "loadUrl: ${args.url}")
            loadUrl(args.url)
        }
    }
}
