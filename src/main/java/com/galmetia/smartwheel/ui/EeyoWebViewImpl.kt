/*
 * Sends app state to a page in a WebView by turning each call into a javascript: URL that calls a
 * page function. The call's parameter object is serialized with toJson. Every call goes through
 * evaluateJS, which does nothing until pageLoaded() has run, so the host must call pageLoaded()
 * once the page is ready. Calls made earlier are dropped, not queued.
 */
package com.galmetia.smartwheel.ui

import android.webkit.ValueCallback
import android.webkit.WebView
import com.galmetia.smartwheel.Constants
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.model.DisplayChargeParam
import com.galmetia.smartwheel.model.DisplayConfig
import com.galmetia.smartwheel.model.DisplayConnectionParam
import com.galmetia.smartwheel.model.DisplayDarkModeParam
import com.galmetia.smartwheel.model.DisplayLevelParam
import com.galmetia.smartwheel.model.DisplayModeParam
import com.galmetia.smartwheel.model.DisplayRegionParam
import com.galmetia.smartwheel.model.DisplaySpeedParam
import com.galmetia.smartwheel.model.DisplayTypeParam
import com.galmetia.smartwheel.model.SetLockOptionParam

class EeyoWebViewImpl(private val webView: WebView) : IEeyoWebView {
    /**
     * Starts false and is only ever set to true, so once opened the gate stays open for this
     * instance.
     */
    private var isPageLoaded = false

    fun pageLoaded() {
        isPageLoaded = true
    }

    // WebView 呼叫
    override fun evaluateJS(script: String, callback: ValueCallback<String>?) {
        // 網頁沾載完成後在執行 JS
        if (!isPageLoaded) return

        // Reached only after pageLoaded(). Before that, both the script and its callback are
        // skipped, so the callback never fires.
        webView.evaluateJavascript(script, callback)
    }

    //region JS Functions
    // Display
    override fun displayConfig(locale: String) = evaluateJS(
        "javascript:displayConfig(${DisplayConfig(
            locale,
            Constants.MEASURE_UNIT[Config.measureUnit.value]
        ).toJson()})"
    )

    override fun displayDarkMode(isDarkMode: Boolean) {
        evaluateJS("javascript:displayDarkMode(${DisplayDarkModeParam(isDarkMode).toJson()})")
    }

    override fun displayCharge(charge: Boolean) {
        evaluateJS("javascript:displayCharge(${DisplayChargeParam(charge).toJson()})")
    }

    override fun displayChargerCableConnection(isConnect: Boolean) {
        evaluateJS("javascript:displayChargerCableConnection(${DisplayConnectionParam(isConnect).toJson()})")
    }

    override fun displayRegion(region: Int) {
        evaluateJS("javascript:displayRegion(${DisplayRegionParam(region).toJson()})")
    }
    // Display end

    override fun displaySpeed(speed: Int) {
        evaluateJS("javascript:displaySpeed(${DisplaySpeedParam(speed).toJson()})")
    }

    /**
     * Shares DisplayConnectionParam with the charger-cable call; only the page function name
     * differs.
     */
    override fun displayBluetoothConnection(isConnect: Boolean) {
        evaluateJS("javascript:displayBluetoothConnection(${DisplayConnectionParam(isConnect).toJson()})")
    }

    override fun displayMode(mode: Int) {
        evaluateJS("javascript:displayMode(${DisplayModeParam(mode).toJson()})")
    }

    /**
     * Assist and regen levels share DisplayLevelParam and differ only in the page function called.
     */
    override fun displayAssistLevel(level: Int) {
        evaluateJS("javascript:displayAssistLevel(${DisplayLevelParam(level).toJson()})")
    }

    override fun displayRegenLevel(level: Int) {
        evaluateJS("javascript:displayRegenLevel(${DisplayLevelParam(level).toJson()})")
    }

    /**
     * Unlike the other calls, this one passes no argument: true calls displayOff and false calls
     * displayOn. The interface names this parameter standby.
     */
    override fun displayOffOrOn(toOff: Boolean) {
        if (toOff) {
            evaluateJS("javascript:displayOff()")
        } else {
            evaluateJS("javascript:displayOn()")
        }
    }

    override fun setLockOption(enable: Boolean) {
        evaluateJS("javascript:setLockOption(${SetLockOptionParam(enable).toJson()})")
    }

    /**
     * value and fontSize pass through as given; DashboardUtil.ballFontSize yields "large",
     * "medium" or "small".
     */
    override fun displayType(type: Int, value: String, fontSize: String) {
        evaluateJS("javascript:displayType(${DisplayTypeParam(type, value, fontSize).toJson()})")
    }
    //endregion JS Functions
}
