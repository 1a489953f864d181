package com.galmetia.smartwheel.ui

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.webkit.JavascriptInterface

import com.galmetia.smartwheel.data.enums.MotorMode
import com.galmetia.smartwheel.data.enums.UsingRegion
import com.galmetia.smartwheel.helper.AnalyticManager
import com.galmetia.smartwheel.helper.JsonUtils
import com.galmetia.smartwheel.helper.RideSummary
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.model.EeyoBehavior
import com.galmetia.smartwheel.model.OpenMenuItemParam
import com.galmetia.smartwheel.model.SetMenuOpenData
import com.galmetia.smartwheel.model.SetModeData
import com.galmetia.smartwheel.model.SetRegionData
import com.galmetia.smartwheel.service.SwxServBinder
import com.galmetia.smartwheel.ui.viewinterface.IMainPageView

class WebViewCallback(val context: Context?,
                      private val mainView: IMainPageView) : IWebViewCallback {
    private val TAG = "WebViewCallback"
    /**
     * Null when context is null or the service is not a Vibrator; vibrate then does nothing.
     */
    private val vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator

    /**
     * The no-argument Handler posts to the Looper of the thread that builds this object.
     */
    private val mainHandler: Handler = Handler()

    /**
     * Time of the last accepted openMenuItem. It starts at 0, so the first menu tap is always far
     * enough from it to pass.
     */
    private var mClickTime: Long = 0

    @JavascriptInterface
    override fun vibrate() {
        // API 26 and up gets a 50 ms one-shot at amplitude 2 on the 1 to 255 scale; older releases
        // use the millisecond-only call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            vibrator?.vibrate(VibrationEffect.createOneShot(50, 2))
        else
            vibrator?.vibrate(50)
    }

    @JavascriptInterface
    override fun syncStatus() {
        L.d(TAG, "syncStatus")
        mainView.onSyncStatus()
    }

    @JavascriptInterface
    override fun setRegion(command: String) {
        try {
            L.d(TAG, "[MORGAN] setRegion: $command")
            val data = JsonUtils.fromJson(command, SetRegionData::class.java)
            if (data != null) {
                // The region is mapped to its enum, and only that region's speed limit value is
                // sent to the service.
                val region = UsingRegion.fromRegion(data.region)
                SwxServBinder.doSetSpeedLimit(region.limit.value)
            }
        } catch (e: Exception) {
            L.e(TAG, "setRegion: exception = $e, ${Utils.getStackTrace(e)}")
        }
    }

    @JavascriptInterface
    override fun readyToGo() {
        L.i(TAG, "ready To Go")
        SwxServBinder.doWheelOn()
        // The wheel is switched on at once; ride recording starts 5000 ms later on mainHandler.
        mainHandler.postDelayed(Runnable { RideSummary.start() }, 5000)
        AnalyticManager.logRidingStart(Config.motorMode.event, EeyoBehavior.previousBatteryLevel)
    }

    @JavascriptInterface
    override fun standby() {
        L.i(TAG, "standby")
        SwxServBinder.doWheelOff()
        // After the same 5000 ms delay, recording stops before the view is told the wheel is off,
        // so onWheelOff sees the finished route.
        mainHandler.postDelayed({
            RideSummary.stop()
            mainView.onWheelOff()
            L.d(TAG, "riding route : ${RideSummary.route}")
        }, 5000)
        AnalyticManager.logLock()
    }

    @JavascriptInterface
    override fun openMenuItem(command: String?) {
        L.d(TAG, "openMenuItem: $command")
        try {
            // Taps that arrive while the main page is paused are dropped, not queued.
            if (mainView.isPaused()) {
                L.e(TAG, "openMenuItem: isPause")
                return
            }
            if (command != null) {
                val params = JsonUtils.fromJson(command, OpenMenuItemParam::class.java)
                if (params?.menuItemName == null) {
                    L.e(TAG, "openMenuItem menuItemName is null: $command")
                    return
                }
                val currentTime = System.currentTimeMillis()
                // Debounce: with the last accepted tap at 10000 ms, a tap at 10600 (difference
                // 600) is dropped and the time is not updated, so a tap at 11100 (difference 1100)
                // passes. abs also drops taps within 1 s when the clock goes backwards.
                if (Math.abs(currentTime - mClickTime) < 1000) {
                    L.e(TAG, "openMenuItem click time: ${Math.abs(currentTime - mClickTime)} < 1000")
                    return
                }
                mClickTime = currentTime
                mainView.onMenuItemSelected(params.menuItemName)
            } else {
                L.e(TAG, "openMenuItem: null")
            }
        } catch (e: Exception) {
            L.e(TAG, "openMenuItem = $e, ${Utils.getStackTrace(e)}")
        }
    }

    @JavascriptInterface
    override fun setSelectionOpen(command: String) {
        try {
            L.d(TAG, "setMenuOpen: $command")
            val r = JsonUtils.fromJson(command, SetMenuOpenData::class.java)
            // A null parse or a missing flag counts as closed.
            mainView.onSelectionOpen(r?.isOpen == true)
        } catch (e: Exception) {
            L.e(TAG, "setMenuOpen: exception = $e, ${Utils.getStackTrace(e)}")
        }
    }

    @JavascriptInterface
    override fun setMode(command: String) {
        try {
            L.d(TAG, "[MORGAN] setMode: $command, current mode: ${Config.motorMode.mode}")
            val r = JsonUtils.fromJson(command, SetModeData::class.java)
            // A request for the current mode does nothing. The analytics call runs before
            // Config.motorMode changes, so it logs the old mode's event next to the target's.
            if (r != null && r.mode != Config.motorMode.mode) {
                val targetMode = MotorMode.fromMode(r.mode)
                AnalyticManager.logSwitchRidingMode(Config.motorMode.event, targetMode.event)
                SwxServBinder.doSetMotorMode(r.mode)
                Config.motorMode = targetMode
                mainView.onMotorModeChanged()
            }
        } catch (e: Exception) {
            L.e(TAG, "setMode: exception = $e, ${Utils.getStackTrace(e)}")
        }
    }
}
