package com.galmetia.smartwheel.dashboard

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.CopyOnWriteArrayList

/** The WebView as the dashboard test sees it: pages load, and every script the app evaluates on the page is kept, in order. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    init {
        // the page loads, as a WebView reports it (the shadow's default is no page-load callbacks)
        performSuccessfulPageLoadClientCallbacks()
    }

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }

    companion object {
        val scripts = CopyOnWriteArrayList<String>()
    }
}
