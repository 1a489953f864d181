/*
 * Contract for pushing display state into a web page: a raw script evaluator plus one typed call
 * per page function.
 */
package com.galmetia.smartwheel.ui

import android.webkit.ValueCallback

interface IEeyoWebView {
    /**
     * The callback defaults to null, so callers can run a script without waiting for a result.
     */
    fun evaluateJS(script: String, callback: ValueCallback<String>? = null)

    fun displayConfig(locale: String)

    fun displayDarkMode(isDarkMode: Boolean)

    fun displayCharge(charge: Boolean)

    fun displayChargerCableConnection(isConnect: Boolean)

    fun displayRegion(region: Int)

    fun displaySpeed(speed: Int)

    fun displayBluetoothConnection(isConnect: Boolean)

    fun displayMode(mode: Int)

    fun displayAssistLevel(level: Int)

    fun displayRegenLevel(level: Int)

    fun displayOffOrOn(standby: Boolean)

    fun setLockOption(enable: Boolean)

    fun displayType(type: Int, value: String, fontSize: String)
}
