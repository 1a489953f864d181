/*
 * Runs the main riding screen: a fragment whose central dashboard is a bundled HTML page in a
 * WebView, driven through EeyoWebViewImpl, with native views around it for connection state,
 * battery, charging, tips and protection warnings. Bike state comes from BikeStateViewModel;
 * invalidate copies it into mainState and redraws, and each display helper both records the value
 * and forwards it to the web page, so onSyncStatus can replay the whole picture once the page has
 * loaded. Timed and delayed work goes through PageHandler, which holds the fragment only weakly.
 * Lifecycle order matters: onCreateView registers the heart-rate receiver and onDestroyView
 * unregisters it, onResume starts init, sensors and the tip rotation, and onPause disposes and
 * stops them again.
 */
package com.galmetia.smartwheel.ui

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.navigation.Navigation

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.mvrx.BaseMvRxFragment
import com.airbnb.mvrx.activityViewModel
import com.airbnb.mvrx.withState
import com.galmetia.smartble.data.HeartRateMeasurement
import com.galmetia.smartwheel.App
import com.galmetia.smartwheel.BuildConfig
import com.galmetia.smartwheel.DeviceSensorManager
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.RootActivity
import com.galmetia.smartwheel.VersionChecker
import com.galmetia.smartwheel.data.entities.BikeState
import com.galmetia.smartwheel.data.entities.EeyoError
import com.galmetia.smartwheel.data.entities.MainPageState
import com.galmetia.smartwheel.data.enums.ChargingState
import com.galmetia.smartwheel.data.enums.DashboardOption
import com.galmetia.smartwheel.data.enums.MotorMode
import com.galmetia.smartwheel.data.enums.ProtectionMode
import com.galmetia.smartwheel.data.enums.ThemeModeRes
import com.galmetia.smartwheel.data.enums.UpdateNotice
import com.galmetia.smartwheel.helper.AnalyticManager
import com.galmetia.smartwheel.helper.DialogHelper
import com.galmetia.smartwheel.helper.NetworkHelper
import com.galmetia.smartwheel.helper.TextToSpeechManager
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.helper.makeBatteryStatusNotification
import com.galmetia.smartwheel.helper.navigateSafe
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.model.EeyoBehavior
import com.galmetia.smartwheel.service.SwxServBinder
import com.galmetia.smartwheel.ui.control.FlatButton
import com.galmetia.smartwheel.ui.control.HeartRatePulseView
import com.galmetia.smartwheel.ui.control.MultiFontTextView
import com.galmetia.smartwheel.ui.control.ObservableWebView
import com.galmetia.smartwheel.ui.control.TitleBar
import com.galmetia.smartwheel.ui.control.WaitingView
import com.galmetia.smartwheel.ui.viewinterface.IMainPageView
import com.galmetia.smartwheel.utils.DateTime
import com.galmetia.smartwheel.utils.getSpeed
import com.galmetia.smartwheel.viewmodel.BikeStateViewModel
import com.galmetia.smartwheel.webapi.model.HttpResponse

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

import java.lang.ref.WeakReference
import java.util.Arrays
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Registered as the activity's config-change listener in onViewCreated and cleared again in
 * onDestroyView, and handed to WebViewCallback as the page that the web page's script calls back
 * into.
 */
class MainPage : BaseMvRxFragment(), IMainPageView, RootActivity.OnConfigChangeListener {

    /**
     * Scoped to the activity rather than to this fragment, so other pages of the same activity
     * share this bike state and it outlives this fragment's view.
     */
    private val viewModel: BikeStateViewModel by activityViewModel()

    /**
     * Created with the fragment, so its looper is the main thread's, and every post or delayed
     * message below runs on the UI thread.
     */
    private var mainHandler = PageHandler(this)
    /**
     * Assigned only in onViewCreated; every display helper calls into it, so none of them may run
     * before the view is created.
     */
    private lateinit var eeyoWebImpl: EeyoWebViewImpl

    /**
     * Holds the last values pushed to the screen; updateEeyoPaired compares incoming state against
     * it so the web page is only told about changes.
     */
    private val mainState = MainPageState()
    /**
     * Set on the first init that gets past the network check; later resumes take the cheaper
     * rescheduling branch of init.
     */
    private var isInit = false
    /**
     * Read by other code through isPaused(); true from onPause until the next onResume.
     */
    private var isPaused: Boolean = false
    /**
     * Holds the last WebView zoom level reported by onScaleChanged.
     */
    private var scale: Float = 0.toFloat()
    /**
     * Set by the first back press; once true, any later back press finishes the activity.
     */
    private var exit: Boolean = false

    /**
     * Replaced wholesale by mSensorChange with the newest event values of the matching sensor
     * type.
     */
    private var linearAcceleration: FloatArray = floatArrayOf(0f, 0f, 0f)
    private var gravity: FloatArray = floatArrayOf(0f, 0f, 0f)

    /**
     * Start value for the MSG_TEST_SPEED loop, which raises it by one on each tick.
     */
    private var speed: Int = 10

    /**
     * Supplies the rotating tip text and lets the lock or unlock tip be shown or hidden depending
     * on charging and connection state.
     */
    private val userTip = UserTip()
    /**
     * Subscription of the tip rotation timer; created in initialTips on each resume and disposed
     * in onPause.
     */
    private var disposable: Disposable? = null
    /**
     * Listens for "HeartRateMeasurement" broadcasts carrying a HeartRateMeasurement under the
     * "HeartRate" extra, writes the pulse into text_hrm and reveals the pulse view the first time
     * a reading arrives.
     */
    private val heartRateDataReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val d = intent.getSerializableExtra("HeartRate") as HeartRateMeasurement
            val textView = view!!.findViewById<MultiFontTextView>(R.id.text_hrm)
            // A pulse of 72 shows as "72 bpm".
            textView.text = String.format("%d bpm",d.pulse)

            val hr = view!!.findViewById<HeartRatePulseView>(R.id.pulseHR)
            // onViewCreated and onSelectionOpen hide the pulse view, so the next reading after
            // either of them brings it back.
            if(hr.visibility == View.GONE)
                view!!.findViewById<HeartRatePulseView>(R.id.pulseHR).visibility = View.VISIBLE
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        L.d(TAG, "onActivityCreated")
        super.onActivityCreated(savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Prepares the sensor manager before onResume or displayStandbyOrGo start or stop
        // monitoring.
        DeviceSensorManager.init()
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        L.d(TAG, "onCreateView")
        // The main page hides the shared title bar and draws its own header.
        TitleBar.inst()?.hide()
        // Resets the shared view model to its initial state each time the view is created.
        viewModel.initialState()
        // Registered here and unregistered in onDestroyView, so the receiver is live exactly while
        // the view exists.
        activity?.registerReceiver(heartRateDataReceiver, IntentFilter("HeartRateMeasurement"))
        return inflater.inflate(R.layout.page_main, container, false)
    }

    override fun onDestroy() {
        L.d(TAG, "onDestroy")
        super.onDestroy()
    }

    override fun onDestroyView() {
        L.d(TAG, "onDestroyView")
        // Pairs with the registration in onCreateView; the pulse animation is stopped before the
        // view goes away.
        activity?.unregisterReceiver(heartRateDataReceiver)
        view?.findViewById<HeartRatePulseView>(R.id.pulseHR)?.stopPulse()
        // Drops firmware-update data held in the shared view model when this view is torn down.
        viewModel.clearFota()
        (activity as RootActivity).setOnConfigChangeListener(null)
        super.onDestroyView()
    }

    override fun onMenuItemSelected(menu: String) {
        // Posted so the navigation runs after the current callback returns; nothing happens if the
        // view is already gone.
        mainHandler.post {
            view?.let {
                when (menu) {
                    "settings" -> Navigation.findNavController(it).navigateSafe(MainPageDirections.actionMainToSettings())
                    "profile" -> Navigation.findNavController(it).navigateSafe(MainPageDirections.actionMainToProfile())
                    "help" -> Navigation.findNavController(it).navigateSafe(MainPageDirections.actionMainToHelp())
                    else -> L.e(TAG, "onMenuItemSelected: else...")
                }
            }
        }
    }

    override fun onPause() {
        L.d(TAG, "onPause FotaSuccess: " + Config.isShowFotaSuccess + ", mIsPaused = " + isPaused)
        // Set before anything else so that code calling isPaused() during the rest of pause
        // already sees true.
        isPaused = true

        TextToSpeechManager.onPause()
        super.onPause()
        // Stops the three-second tip timer; initialTips starts a fresh one on the next resume.
        disposable?.dispose()
        // Sensor monitoring is restarted in onResume only when the wheel is on.
        DeviceSensorManager.stopMonitor()
        // Drops any pending dot-view update that init or MSG_INIT_DOT_VIEW scheduled.
        mainHandler.removeMessages(MSG_UPDATE_DOT_VIEW)
    }

    override fun onResume() {
        L.d(TAG, "onResume, mIsPaused = " + isPaused + ", FotaSuccess: " + Config.isShowFotaSuccess)
        // Cleared before the rest of resume so that code reached from it sees the page as active.
        isPaused = false
        super.onResume()

        // init runs before invalidate so the auto-unlock check and handler scheduling happen
        // before the screen is redrawn from the current state.
        init()
        invalidate()
        // Sensors are only needed while the wheel is on; displayStandbyOrGo starts and stops them
        // when that changes.
        if (!Config.eeyoWheelOff) {
            DeviceSensorManager.startMonitor(mSensorChange)
        }

        // Config.isShowFotaSuccess leads straight to the firmware-success page on any resume while
        // it is set.
        if (Config.isShowFotaSuccess) {
            view?.let {
                Navigation.findNavController(it).navigateSafe(MainPageDirections.actionMainToFotaSuccess())
            }
        }

        (activity as RootActivity).changeBorder(true)
        // Checks location service state on every resume of this page.
        DialogHelper.checkLocationService(activity as RootActivity)

        // Shows whatever dialogs checkFotaUpdate queued through showFotaNotifyDialog, now that the
        // page is visible.
        view?.let {
            UpdateDialogQueue.showDialog(it)
        }

        updateView()
        initialTips()

        // Reads a deep link on the activity's intent: its "name" query parameter picks the lock
        // action, while "myarg" in the fragment arguments asks for a toggle.
        val uri = activity?.intent?.data
        val action = uri?.getQueryParameter("name")
        val myarg = arguments?.getString("myarg")

        // Both deep-link actions send wheel commands, so they are only honoured while the BLE link
        // is up; otherwise the link and argument stay in place.
        if (SwxServBinder.isBleConnected()) {
            if (uri != null) {
                // Deferred by 500 ms so the rest of resume finishes before the command is sent.
                mainHandler.postDelayed({
                    L.d(TAG, "onResume > uri=" + uri + ", myarg=" + myarg + ", action=" + action)
                    when (action) {
                        "unlock" -> SwxServBinder.doWheelOn()
                        "lock" -> SwxServBinder.doWheelOff()
                    }

                    // Clearing the data makes the action run once; without it every later resume
                    // would repeat the lock or unlock.
                    activity?.intent?.data = null
                }, 500)
            }

            // The argument toggles: a wheel marked off in Config is switched on, otherwise it is
            // switched off.
            if (myarg != null) {
                mainHandler.postDelayed({
                    if (Config.eeyoWheelOff) {
                        SwxServBinder.doWheelOn()
                    } else {
                        SwxServBinder.doWheelOff()
                    }

                    // Cleared for the same reason as the intent data above, so the toggle fires
                    // once.
                    arguments?.clear()
                }, 500)
            }
        }
    }

    override fun onSelectionOpen(isOpen: Boolean) {
        L.d(TAG, "onSelectionOpen > isOpen:" + isOpen + ", isWheelPaired:" + mainState.isWheelPaired)
        // Stored first because the posted block and updateTipsOrProtection both read it.
        mainState.isSelectionOpen = isOpen

        mainHandler.post {
            view?.let {
                val isClosed = !mainState.isSelectionOpen

                // Visible only when a wheel is paired, the selection is closed, and the wheel is
                // either disconnected or charging; e.g. paired, closed and connected but not
                // charging gives GONE.
                it.findViewById<LinearLayout>(R.id.ble_state_view)?.visibility = if ((mainState.isWheelPaired && isClosed) && (!mainState.isBluetoothConnected || mainState.isWheelCharging)) View.VISIBLE else View.GONE
                it.findViewById<FlatButton>(R.id.add_wheel_button)?.visibility = if (isClosed && !mainState.isWheelPaired) View.VISIBLE else View.GONE
                it.findViewById<ConstraintLayout>(R.id.bottom_view)?.visibility = if (mainState.isSelectionOpen) View.GONE else View.VISIBLE
                it.findViewById<LinearLayout>(R.id.layoutDashboard)?.visibility = if (mainState.isSelectionOpen) View.GONE else View.VISIBLE

                // Opening the selection hides the pulse view; closing it leaves it hidden until
                // the next heart-rate broadcast.
                if(mainState.isSelectionOpen) {
                    it.findViewById<HeartRatePulseView>(R.id.pulseHR)?.visibility = View.GONE
                }

                // Selection state has priority over protection and tips, so the hint area is
                // recomputed after each change.
                updateTipsOrProtection()
            }
        }
    }

    override fun onSyncStatus() {
        Log.i(TAG, "[DEBUG] onSyncStatus")
        // Replays every cached value into the web page, which only knows what it has been told
        // since it loaded; the 200 ms delay comes on top of the 1000 ms delay posted from
        // onPageFinished.
        mainHandler.postDelayed(
                {
                    this.displayBluetoothConnection(mainState.isBluetoothConnected)

                    this.displayConfig()
                    this.displayStandbyOrGo(Config.eeyoWheelOff)
                    this.displayChargerCableConnection(mainState.isChargerConnected)
                    this.displayCharge(mainState.isWheelCharging)
                    // regenLevel stays null until updateBasicViews has seen a state, so 0 is sent
                    // in that case.
                    this.displayRegenLevel(regenLevel ?: 0)
                    this.displayMode(Config.motorMode.mode)
                    this.displayRegion(Config.usingRegion.region)
                    this.displayDarkMode(Config.appDarkMode.isDarkMode)
                    this.displayLockOption(Config.isLockEnable)
                }, 200)
    }

    override fun onThemeChanged() {
        view?.run {
            // Keeps the WebView background in step with the theme so no mismatched color shows
            // behind the page.
            findViewById<ObservableWebView>(R.id.web_view)?.setBackgroundColor(Config.appDarkMode.themeModeRes.backgroundColor)
            updateView()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        L.d(TAG, "[DEBUG] onViewCreated+ 1.2.1.1.0, daily ride = " + Config.dailyRide)
        super.onViewCreated(view, savedInstanceState)

        // Outside the "pro" flavor a long press on the logo opens a dialog where an error type and
        // code can be entered; they are run through handleEeyoError as if the view model had
        // reported them.
        view?.findViewById<ImageView>(R.id.logo)?.setOnLongClickListener {
            if (BuildConfig.FLAVOR != "pro") {
                activity?.let {
                    DialogHelper.showErrorCodeDialog(it, object : DialogHelper.ErrorDialogCallback {
                                override fun onTryClicked(errorType: Int, errorCode: Int) {
                                    L.w(TAG, "errorType:" + errorType + ", errorCode:" + errorCode)
                                    handleEeyoError(EeyoError(type = errorType, code = errorCode))
                                }
                            })
                }
            }
            // Consumes the long press in every flavor, so no click follows it.
            return@setOnLongClickListener true
        }

        //hide navigation bar and status bar
        activity?.window?.decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)

        // Any exception while setting up the WebView is logged and the rest of onViewCreated still
        // runs.
        try {
            eeyoWebImpl = EeyoWebViewImpl(view.findViewById(R.id.web_view))
            view?.findViewById<ObservableWebView>(R.id.web_view)?.setBackgroundColor(Config.appDarkMode.themeModeRes.backgroundColor)
            view?.findViewById<ObservableWebView>(R.id.web_view)?.setWebViewClient(object : WebViewClient() {
                // Loads every requested URL in this same WebView and returns true, so the system
                // never hands navigation to another app.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val url = request.url.toString()
                    view.loadUrl(url)
                    L.i(TAG, "[DEBUG] shouldOverrideUrlLoading: url = " + url)
                    return true
                }

                override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                    L.i(TAG, "[DEBUG] onRenderProcessGone: detail = " + detail)
                    return super.onRenderProcessGone(view, detail)
                }

                override fun onScaleChanged(view: WebView, oldScale: Float, newScale: Float) {
                    super.onScaleChanged(view, oldScale, newScale)
                    L.i(TAG, "[DEBUG] on scale changed: old = " + oldScale + ", new = " + newScale)
                    // Remembered in the scale field for later use.
                    scale = newScale
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    L.i(TAG, "[DEBUG] onPageStarted: url = " + url)
                }

                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    L.i(TAG, "[DEBUG] onPageFinished: url = " + url)
                    // Marks the page ready first, then waits 1000 ms before onSyncStatus pushes
                    // the full state, which itself waits another 200 ms.
                    eeyoWebImpl.pageLoaded()

                    mainHandler.postDelayed({ onSyncStatus() }, 1000)
                }

                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    L.e(TAG, "[DEBUG] onReceivedError: WebResourceError: description = " + error.description + " , code = " + error.errorCode)
                }

                override fun onReceivedHttpError(view: WebView, request: WebResourceRequest,
                                                 errorResponse: WebResourceResponse) {
                    L.e(TAG, "[DEBUG] onReceivedHttpError: WebResourceResponse = " + errorResponse)
                }
            })
            // Exposes WebViewCallback to the page's script, with this fragment as the page it
            // reports to.
            view?.findViewById<ObservableWebView>(R.id.web_view)?.useJSInterface(WebViewCallback(context, this))

            view?.findViewById<ObservableWebView>(R.id.web_view)?.loadUrl(MAIN_HOME_PAGE)
            L.i(TAG, "[DEBUG] web view loadUrl >  mainUrl=$MAIN_HOME_PAGE")
        } catch (ex: Exception) {
            L.e(TAG, "initDotView: exception = $ex, ${Utils.getStackTrace(ex)}")
        }

        view?.findViewById<ObservableWebView>(R.id.web_view)?.setWebChromeClient(this)
        // The frame range 0 to 101 matches the battery progress scaling in invalidateBatteryView,
        // where a level is divided by 101.
        view?.findViewById<LottieAnimationView>(R.id.batteryLevelBar)?.setMinAndMaxFrame(0, 101)

        // Starts the BLE polling loop in PageHandler, which repeats every second until the service
        // is bound.
        mainHandler.sendEmptyMessage(MSG_INIT_BLE)
        if (SwxServBinder.isBleConnected()) {
            // When already connected, battery data is requested at once instead of waiting for the
            // next update.
            SwxServBinder.getBatteryData()
        }

        // Double-back exit: the first press only shows a toast and arms exit; a later press
        // finishes the activity.
        val callback = object : OnBackPressedCallback(ENABLE_DOUBLE_BACK) {
            override fun handleOnBackPressed() {
                L.w(TAG, "handleOnBackPressed +++++++++++++++++++")
                if (!exit) {
                    exit = true
                    Toast.makeText(App.context, R.string.back_press_message, Toast.LENGTH_SHORT).show()
                } else {
                    activity?.finish()
                }
            }
        }
        // Bound to viewLifecycleOwner, so the callback is removed together with this view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)

        // Tapping the warning banner slides it away; protectionMode and protectedModeOn stay as
        // they are.
        view.findViewById<RelativeLayout>(R.id.warning_view).setOnClickListener {
            hideProtectionPopup()
        }

        // A non-null firmware check result triggers the FOTA prompt logic and then the daily app
        // update check; firmware info is logged for every emission, null included.
        viewModel.fotaUpdate.observe(viewLifecycleOwner, Observer<HttpResponse.FotaCheckUpdateOutData> { fotaUpdate ->
            L.d(TAG, "fotaUpdate observe > fotaUpdate = $fotaUpdate")
            fotaUpdate?.let {
                checkFotaUpdate(it)
                checkAppUpdate()
            }
            AnalyticManager.logFirmwareInfo()
        })

        // Every error the view model reports goes through the same handling as the logo test
        // dialog.
        viewModel.eeyoError.observe(viewLifecycleOwner, Observer<EeyoError> {
            L.d(TAG, "QUERY_ERROR_CODE: error:$it")
            handleEeyoError(it)
        })

        // Lays out the page in its closed-selection state before the first state arrives.
        onSelectionOpen(false)
        val hr = view.findViewById<HeartRatePulseView>(R.id.pulseHR)
        hr.visibility = View.GONE

        (activity as RootActivity).setOnConfigChangeListener(this)

        L.d(TAG, "[DEBUG] onViewCreated - isBleConnected: " + SwxServBinder.isBleConnected() + ", isFotaChecked: " + mainState.isFotaChecked)
    }

    override fun onWheelOff() {
    }

    /**
     * Redraws from the view model's current state: copy it into mainState, hide the conditional
     * views, then show again only what this state needs.
     */
    override fun invalidate() = withState(viewModel) { state ->
        L.d(TAG, "invalidate state = $state")
        mainState.bike = state
        mainState.isWheelPaired = state.paired

        // Hiding first means each update below only has to switch views on, and views from an
        // earlier state, such as charging hints, cannot linger.
        hideAllViewsOnMainPage()
        updateBasicViews(state)

        // Paired and unpaired wheels take separate paths; the battery view and the hint area are
        // refreshed in both cases.
        if (state.paired) {
            updateEeyoPaired(state)
        } else {
            updateNotPaired(state)
        }

        invalidateBatteryView(state)
        updateTipsOrProtection()
    }

    /**
     * Posts a low-battery hibernation notification and logs the warning; nothing on the page
     * itself changes.
     */
    private fun alertPowerSaving() {
        context?.let {
            makeBatteryStatusNotification(it, getString(R.string.low_battery_hibernation_notify_msg), getString(R.string.low_battery_notify_title))
        }
        AnalyticManager.logRidingWarning("hibernation")
    }

    /**
     * Speaks the warning every time, shows the popup only for the first few occurrences, and
     * switches the hint area to protection mode.
     */
    private fun alertSpeedLimitProtected() {
        L.w(TAG, "QUERY_ERROR_CODE: speed limitation triggered +++ count:" + Config.speedLimitCount)
        mainHandler.post {
            TextToSpeechManager.speak(getString(R.string.high_voltage_warning_msg))

            // Config.speedLimitCount is read before the increment below, so counts 0, 1 and 2 show
            // the popup and from the fourth trigger on only speech and the hint remain.
            if (Config.speedLimitCount < 3) {
                showProtectionPopup(getString(R.string.high_voltage_warning_title),
                        getString(R.string.high_voltage_warning_msg))
            }

            mainState.protectionMode = ProtectionMode.SPEED_LIMITATION
            mainState.protectedModeOn = true
            updateTipsOrProtection()

            // Stored in Config, so the popup limit counts every trigger recorded there, not just
            // those during this page's lifetime.
            Config.speedLimitCount += 1
        }
    }

    /**
     * Freeze and overheat warnings always show the popup and set their protection mode; only speed
     * limitation is cleared through dismissProtectionPopup from a recovery code or zero speed.
     */
    private fun alertWheelFreeze() = mainHandler.post {
        showProtectionPopup(getString(R.string.zero_temperature_warning_title),
                getString(R.string.zero_temperature_warning_msg))
        mainState.protectionMode = ProtectionMode.FREEZE
        mainState.protectedModeOn = true
        updateTipsOrProtection()
    }

    private fun alertWheelOverheat() = mainHandler.post {
        showProtectionPopup(getString(R.string.overheat_warning_title),
                getString(R.string.overheat_warning_msg))
        mainState.protectionMode = ProtectionMode.OVERHEAT
        mainState.protectedModeOn = true
        updateTipsOrProtection()
    }

    /**
     * Runs the app version check at most once per calendar day, judged by DateTime.isSameDay
     * against the stored time of the last check.
     */
    private fun checkAppUpdate() {
        val now = DateTime()
        val yesterday = DateTime(Config.lastCheckAppUpdate)

        if (!now.isSameDay(yesterday)) {
            VersionChecker(requireActivity()).execute()
            // Stored only when a check actually started, so a day with no firmware result does not
            // use up the daily check.
            Config.lastCheckAppUpdate = now.millisecond()
        } else {
            L.d(TAG, "checkAppUpdate > App update is already checked today!")
        }
    }

    /**
     * Always returns true; init logs a failure only if this returns false.
     */
    private fun checkExchangeKey(): Boolean {
        L.d(TAG, "checkExchangeKey:true")
        return true
    }

    /**
     * Only acts on results that need an update; a forced update is queued every time, a normal one
     * at most once per calendar day.
     */
    private fun checkFotaUpdate(fotaUpdate: HttpResponse.FotaCheckUpdateOutData) {
        if (!fotaUpdate.needToUpdate)
            return

        // The toast only signals the setting; it does not change which branch below runs.
        if (Config.alwaysFotaUpdate) {
            Toast.makeText(activity, "always enable fota update", Toast.LENGTH_SHORT).show()
        }

        val now = DateTime()
        val yesterday = DateTime(Config.lastCheckFotaUpdate)

        // Forced updates skip the daily limit and leave lastCheckFotaUpdate untouched.
        if (fotaUpdate.isForceUpdate) {
            L.d(TAG, "checkFotaUpdate > Force Fota Update !!!")
            showFotaNotifyDialog(true)
        } else if (!now.isSameDay(yesterday)) {
            showFotaNotifyDialog(false)
            // Updated only when a normal prompt was queued, so a forced prompt does not hold back
            // the next normal one.
            Config.lastCheckFotaUpdate = now.millisecond()
        } else {
            L.d(TAG, "checkFotaUpdate > Fota update is already checked today!")
        }
    }

    /**
     * Clears any protection mode: hides the popup, resets protectionMode and protectedModeOn, and
     * brings back tips.
     */
    private fun dismissProtectionPopup() {
        L.w(TAG, "QUERY_ERROR_CODE: speed limitation recovered ---")
        // Does nothing while no protection is on, so repeated recovery codes or zero-speed states
        // cost nothing.
        if (mainState.protectedModeOn) {
            mainHandler.post {
                hideProtectionPopup()
                mainState.protectionMode = ProtectionMode.NONE
                mainState.protectedModeOn = false
                updateTipsOrProtection()
            }
        }
    }

    private fun displayAssistLevel(level: Int) {
        L.i(TAG, "displayAssist $level")
        eeyoWebImpl.displayAssistLevel(level)
    }

    /**
     * Records the link state so updateEeyoPaired only calls here on a change; on connect it also
     * asks the wheel for its assist and regen levels.
     */
    private fun displayBluetoothConnection(isConnect: Boolean) {
        L.w(TAG, "[DEBUG] display BT connection: $isConnect")
        mainState.isBluetoothConnected = isConnect

        if (isConnect) {
            SwxServBinder.getMotorAssistRegenLevel()
        }

        eeyoWebImpl.displayBluetoothConnection(isConnect)
    }

    /**
     * The caller's charge flag comes from chargerConnected, so a plugged cable is shown as
     * charging.
     */
    private fun displayCharge(charge: Boolean) {
        L.w(TAG, "display charging: " + charge + ", isWheelCharging: " + mainState.isWheelCharging)

        // Charging forces the standby display first, which marks the wheel off and stops sensor
        // monitoring.
        if (charge) {
            displayStandbyOrGo(true)
        }

        mainState.isWheelCharging = charge
        eeyoWebImpl.displayCharge(charge)
    }

    /**
     * Cached so updateEeyoPaired only forwards a change of cable state.
     */
    private fun displayChargerCableConnection(isConnect: Boolean) {
        L.w(TAG, "display charger cable connection: $isConnect")
        mainState.isChargerConnected = isConnect
        eeyoWebImpl.displayChargerCableConnection(isConnect)
    }

    /**
     * Sends the current locale to the web page; skipped if the fragment is detached.
     */
    private fun displayConfig() {
        context?.let {
            val locale = Utils.getCurrentLocale(it)
            eeyoWebImpl.displayConfig(locale)
        }
    }

    private fun displayDarkMode(isDarkMode: Boolean) {
        L.w(TAG, "displayDarkMode > isDarkMode=$isDarkMode")
        eeyoWebImpl.displayDarkMode(isDarkMode)
    }

    private fun displayLockOption(enable: Boolean) {
        L.w(TAG, "displayLockOption > enable=$enable")
        eeyoWebImpl.setLockOption(enable)
    }

    private fun displayMode(mode: Int) {
        L.w(TAG, "displayMode > mode=$mode")
        eeyoWebImpl.displayMode(mode)
    }

    private fun displayRegenLevel(level: Int) {
        eeyoWebImpl.displayRegenLevel(level)
    }

    private fun displayRegion(region: Int) {
        L.w(TAG, "displayRegion > region=$region")
        eeyoWebImpl.displayRegion(region)
    }

    private fun displaySpeed(speed: Int) {
        eeyoWebImpl.displaySpeed(speed)
    }

    /**
     * Switches between standby and ride: standby stops sensor monitoring and clears protection,
     * ride starts monitoring again.
     */
    private fun displayStandbyOrGo(off: Boolean) {
        L.w(TAG, "displayStandbyOrGo > wheelOff=$off")
        if (off) {
            // A wheel that is off cannot be in a protection mode, so the hint area falls back to
            // tips.
            mainState.protectedModeOn = false
            DeviceSensorManager.stopMonitor()
        } else {
            DeviceSensorManager.startMonitor(mSensorChange)
        }

        // Stored in Config so that onResume and updateEeyoPaired compare later states against it.
        Config.eeyoWheelOff = off
        eeyoWebImpl.displayOffOrOn(off)
    }

    private fun displayType(type: Int, value: String, size: String) {
        eeyoWebImpl.displayType(type, value, size)
    }

    /**
     * Critical codes, as judged by EeyoError.isCriticalError, take precedence over every
     * type-specific case; among the others only the listed type and code pairs do anything and the
     * rest are logged.
     */
    private fun handleEeyoError(error: EeyoError) {
        if (EeyoError.isCriticalError(error.type, error.code)) {
            showCriticalErrorDialog()
        } else {
            when (error.type) {
                79 -> {
                    when (error.code) {
                        4 -> alertPowerSaving()
                    }
                }
                82 -> {
                    when (error.code) {
                        170 -> alertSpeedLimitProtected()
                        175 -> dismissProtectionPopup()
                    }
                }
                96 -> {
                    when (error.code) {
                        6 -> alertWheelFreeze()
                        8 -> alertWheelOverheat()
                    }
                }
                else -> L.d(TAG, "SKIP > MCU error code: type:" + error.type + ", code:" + error.code)
            }
        }
    }

    /**
     * Removing the charging runnables first stops a post queued by an earlier state from showing
     * the charger image again after this reset.
     */
    private fun hideAllViewsOnMainPage() {
        mainHandler.removeCallbacks(chargingIndicatorRunnable)
        mainHandler.removeCallbacks(chargingErrorRunnable)

        arrayOf<View?>(view?.findViewById(R.id.ble_state_view),
                view?.findViewById(R.id.add_wheel_button),
                view?.findViewById(R.id.connection_hint),
                view?.findViewById(R.id.battery_view),
                view?.findViewById(R.id.viewBatteryInfo),
                view?.findViewById(R.id.viewBleState))
                .forEach { it?.visibility = View.GONE }
    }

    /**
     * The four plain dashboard texts are cleared only when the debug dashboard is enabled, since
     * only then does updateSubDashboard fill them.
     */
    private fun hideDashboardView() {
        if (Config.enableDashboardState) {
            view?.findViewById<MultiFontTextView>(R.id.text_avg_speed)?.text = ""
            view?.findViewById<MultiFontTextView>(R.id.text_cal)?.text = ""
            view?.findViewById<MultiFontTextView>(R.id.text_consumption)?.text = ""
            view?.findViewById<MultiFontTextView>(R.id.text_distance)?.text = ""
        }
        view?.findViewById<LinearLayout>(R.id.dashboardLeft)?.visibility = View.GONE
        view?.findViewById<LinearLayout>(R.id.dashboardRight)?.visibility = View.GONE
        view?.findViewById<TextView>(R.id.dashboardDivider)?.visibility = View.GONE
    }

    /**
     * Only a visible banner is animated out, so the slide-out never plays on an already hidden
     * banner.
     */
    private fun hideProtectionPopup() {
        val view = view!!.findViewById<RelativeLayout>(R.id.warning_view)
        if (view.visibility == View.VISIBLE) {
            view.startAnimation(AnimationUtils.loadAnimation(view.context, R.anim.slide_out_down))
            view.visibility = View.GONE
        }
    }

    /**
     * First successful run schedules the dot view, checks the stored token and sets isInit; later
     * runs only reschedule the dot-view update after 150 ms.
     */
    private fun init() {
        L.e(TAG, "init > isInit = $isInit")
        try {
            updateConnectionStatus()

            // Pending updates are removed first so repeated resumes keep a single update queued.
            if (isInit) {
                L.e(TAG, "init skip (mInit is true)")
                mainHandler.removeMessages(MSG_UPDATE_DOT_VIEW)
                mainHandler.sendEmptyMessageDelayed(MSG_UPDATE_DOT_VIEW, 150)
            } else {
                mainHandler.postDelayed({ }, 5000)
                mainHandler.sendEmptyMessage(MSG_INIT_DOT_VIEW)
                // Without a network the method returns before isInit is set, so the next resume
                // takes this branch again.
                if (!NetworkHelper.isNetworkAvailable()) return

                // Token validity is checked off the main thread; a null result sends the user back
                // to the root page on the main thread.
                GlobalScope.launch {
                    if (Utils.getValidToken() == null) {
                        L.e(TAG, "refresh token expired, go to root")
                        withContext(Dispatchers.Main) {
                            view?.let {
                                Navigation.findNavController(it).navigateSafe(MainPageDirections.actionMainToRoot())
                            }
                        }
                    }
                }

                isInit = true

                if (!checkExchangeKey()) {
                    L.e(TAG, "check exchange key fail")
                }
                L.i(TAG, "init complete")
            }
        } catch (ex: Exception) {
            L.e(TAG, " init error: $ex, ${Utils.getStackTrace(ex)}")
        }
    }

    /**
     * Colors both side dashboards from the theme and fills in each side's label, unit and default
     * value from the chosen DashboardOption; the live values come later from updateSubDashboard.
     */
    private fun initialDashboard(themeRes: ThemeModeRes) {
        view?.let {
            it.findViewById<FlatButton>(R.id.textTypeLeft)?.setTextColor(resources.getColor(themeRes.textColorDashboardType, null))
            it.findViewById<FlatButton>(R.id.textValueLeft)?.setTextColor(resources.getColor(themeRes.textColorDashboardValue, null))
            it.findViewById<FlatButton>(R.id.textUnitLeft)?.setTextColor(resources.getColor(themeRes.textColorDashboardValue, null))
            it.findViewById<FlatButton>(R.id.textTypeLeft)?.text = getString(Config.dashboardLeft.textId)
            it.findViewById<FlatButton>(R.id.textUnitLeft)?.text = DashboardUtil.stringUnit(Config.dashboardLeft)
            it.findViewById<FlatButton>(R.id.textValueLeft)?.text = Config.dashboardLeft.defaultValue

            it.findViewById<FlatButton>(R.id.textTypeRight)?.setTextColor(resources.getColor(themeRes.textColorDashboardType, null))
            it.findViewById<FlatButton>(R.id.textValueRight)?.setTextColor(resources.getColor(themeRes.textColorDashboardValue, null))
            it.findViewById<FlatButton>(R.id.textUnitRight)?.setTextColor(resources.getColor(themeRes.textColorDashboardValue, null))
            it.findViewById<FlatButton>(R.id.textTypeRight)?.text = getString(Config.dashboardRight.textId)
            it.findViewById<FlatButton>(R.id.textUnitRight)?.text = DashboardUtil.stringUnit(Config.dashboardRight)
            it.findViewById<FlatButton>(R.id.textValueRight)?.text = Config.dashboardRight.defaultValue

            it.findViewById<TextView>(R.id.dashboardDivider)?.setBackgroundColor(resources.getColor(themeRes.colorDashboardDivider, null))
        }
    }

    /**
     * Handles the page's timed messages; the weak reference means a pending message does not keep
     * a destroyed fragment alive, and messages that arrive after it was collected are dropped.
     */
    @SuppressLint("HandlerLeak")
    class PageHandler(page: MainPage) : Handler() {
        private val reference: WeakReference<MainPage> = WeakReference(page)

        override fun handleMessage(msg: Message) {
            // Every branch runs inside a try, so an exception is logged and the handler keeps
            // processing later messages.
            reference.get()?.also {
                try {
                    when (msg.what) {
                        MSG_INIT_BLE -> {
                            L.i(TAG, "handleMessage: init ble, binded(" + SwxServBinder.isBound()
                                    + ") btConnected(" + SwxServBinder.isBleConnected()
                                    + ") certificate(" + SwxServBinder.isCertification()
                                    + ") scanning(" + SwxServBinder.isBleScanning() + ")")
                            // Retries every second until the service is bound; once bound it only
                            // logs when connected, and restarts scanning when neither connected
                            // nor already scanning.
                            if (!SwxServBinder.isBound()) {
                                sendEmptyMessageDelayed(MSG_INIT_BLE, 1000)
                            } else {
                                if (SwxServBinder.isBleConnected()) {
                                    if (SwxServBinder.isCertification()) {
                                        L.w(TAG, "btConnected and certificated, wheelData = ${SwxServBinder.getWheelData()}")
                                    } else {
                                        L.w(TAG, "Connected without certification")
                                    }
                                } else {
                                    if (!SwxServBinder.isBleScanning()) {
                                        L.i(TAG, "handleMessage: init ble > reStartBLEScan")
                                        SwxServBinder.reStartBLEScan()
                                    }
                                }
                            }
                        }

                        // Removing first means many init calls still leave a single dot-view
                        // update pending, 50 ms later.
                        MSG_INIT_DOT_VIEW -> {
                            L.d(TAG, "handleMessage: init dot view")
                            removeMessages(MSG_UPDATE_DOT_VIEW)
                            sendEmptyMessageDelayed(MSG_UPDATE_DOT_VIEW, 50)
                        }

                        // Sent 10 s after a connection attempt begins and removed once connected;
                        // it changes the hint and sets isConnectTimeOut so later redraws keep the
                        // invisible-device text.
                        MSG_CONNECTING_TIMEOUT -> {
                            it.getView()?.findViewById<MultiFontTextView>(R.id.connection_hint)?.text = it.getString(R.string.bluetooth_invisible_hint)
                            it.mainState.isConnectTimeOut = true
                        }

                        // Post-increment sends the old value as speed and the new one as text:
                        // with speed 10 it shows speed 10 and center text "11", then repeats every
                        // second.
                        MSG_TEST_SPEED -> {
                            L.d(TAG, "handleMessage: test speed")
                            val cSpeed = it.speed++
                            it.displaySpeed(cSpeed)
                            it.displayType(Config.dashboardCenter.type, it.speed.toString(), "large")
                            sendEmptyMessageDelayed(MSG_TEST_SPEED, 1000)
                        }

                        MSG_TO_SETTINGS -> {
                            L.d(TAG, "handleMessage: to settings")
                            it.getView()?.let { view ->
                                Navigation.findNavController(view).navigateSafe(MainPageDirections.actionMainToSettings())
                            }
                        }

                        MSG_TO_PROFILE -> {
                            L.d(TAG, "handleMessage: to profile")
                            it.getView()?.let { view ->
                                Navigation.findNavController(view).navigateSafe(MainPageDirections.actionMainToProfile())
                            }
                        }

                        MSG_TO_HELP -> {
                            L.d(TAG, "handleMessage: to help")
                            it.getView()?.let { view ->
                                Navigation.findNavController(view).navigateSafe(MainPageDirections.actionMainToHelp())
                            }
                        }

                        // Polls wheel data every 200 ms and logs only every 30th tick, roughly
                        // every 6 s; a missing reading counts as 0 rpm.
                        UPDATE_RIDING_DATA -> {
                            n++
                            val data = SwxServBinder.getWheelData()
                            val rpm = data?.rpm ?: 0
                            val speed = getSpeed(rpm)
                            if (n % 30 == 0) {
                                L.d(TAG, " UPDATE_RIDING_DATA = $speed, $rpm")
                            }
                            sendEmptyMessageDelayed(UPDATE_RIDING_DATA, 200)
                        }

                        // Stops the waiting animation; updateEeyoPaired sends this when the wheel
                        // is disconnected.
                        HIDE_WAITING_VIEW -> {
                            it.getView()?.findViewById<WaitingView>(R.id.waitingView)?.stop()
                        }

                        else -> {
                        }
                    }
                } catch (ex: Exception) {
                    L.e(TAG, "HandleMessage: " + ex + ", " + Utils.getStackTrace(ex))
                }
            }
        }

        /**
         * Tick counter for the UPDATE_RIDING_DATA logging throttle.
         */
        internal var n = 0
    }

    /**
     * Battery and range views appear only with a BLE link and are filled only when the wheel
     * itself is connected; charging status is refreshed last.
     */
    private fun invalidateBatteryView(state: BikeState) {
        L.d(TAG, "invalidateBatteryView > motor mode = " + Config.motorMode
                + ", batteryLoading = " + state.batteryLoading
                + ", batteryLevel = " + state.adjustBattery)

        // EeyoBehavior receives the level on every redraw, before any visibility checks.
        EeyoBehavior.onBatteryLevelGot(this, state.adjustBattery)

        view?.run {
            findViewById<FrameLayout>(R.id.battery_view)?.visibility = if (state.btConnected) View.VISIBLE else View.GONE
            findViewById<LinearLayout>(R.id.viewBatteryInfo)?.visibility = if (state.btConnected) View.VISIBLE else View.GONE
        }

        // Without a wheel connection the views keep whatever they last showed and charging status
        // is not refreshed.
        if (!state.wheelConnected) {
            return
        }

        // While loading, the loading animation plays and both labels are blanked instead of
        // showing stale numbers.
        if (state.batteryLoading) {
            view?.run {
                findViewById<LottieAnimationView>(R.id.batteryLoadingBar)?.let {
                    it.visibility = View.VISIBLE
                    it.playAnimation()
                }
                findViewById<FlatButton>(R.id.textBatteryLevel)?.text = ""
                findViewById<FlatButton>(R.id.textDistanceAvailable)?.text = ""
            }
        } else {
            // Levels map onto the 0 to 101 frame range set in onViewCreated: 50 gives 50 / 101 ≈
            // 0.495, and 100 is pinned to 1.0 so a full battery reaches the last frame.
            val percentage = if (state.adjustBattery == 100) 1f else (state.adjustBattery / 101f)

            view?.run {
                findViewById<LottieAnimationView>(R.id.batteryLoadingBar)?.let {
                    it.cancelAnimation()
                    it.visibility = View.GONE
                }

                // While the charger is plugged in the level bar is left unchanged, since the
                // charging animation takes its place.
                if (!state.chargerConnected) {
                    findViewById<LottieAnimationView>(R.id.batteryLevelBar)?.let {
                        it.visibility = View.VISIBLE
                        it.progress = percentage
                    }
                }

                findViewById<FlatButton>(R.id.textBatteryLevel)?.text = String.format("%d%%", state.adjustBattery)

                // A range estimate is shown only when not charging, the wheel is on and the
                // estimate is not -1; otherwise "-- " plus the distance unit is shown.
                if (!state.chargerConnected && !Config.eeyoWheelOff
                        && (state.rangeEstimateMeter != -1)) {
                    findViewById<FlatButton>(R.id.textDistanceAvailable)?.text = getString(R.string.range_estimation_format,
                            getString(R.string.range_estimate_tips),
                            Utils.getDistanceByMeter(state.rangeEstimateMeter),
                            Config.measureUnit.unitDistance)
                } else {
                    findViewById<FlatButton>(R.id.textDistanceAvailable)?.text = String.format("-- %s", Config.measureUnit.unitDistance)
                }
            }
        }

        // Reached only for a connected wheel, after the battery views are set.
        updateChargingStatus(state)
    }

    /**
     * Shows the critical error dialog; the negative choice opens the contact page and the positive
     * one only closes it.
     */
    private fun showCriticalErrorDialog() {
        mainHandler.post {
            activity?.let {
                DialogHelper.showCriticalErrorDialog(it,
                        object : DialogHelper.YesNoDialogCallback {
                            override fun onPositiveClicked() {
                            }

                            override fun onNegativeClicked() {
                                view?.let { view ->
                                    Navigation.findNavController(view).navigateSafe(MainPageDirections.actionMainToContactUs())
                                }
                            }
                        })
            }
        }
    }

    /**
     * Queues the prompt instead of showing it at once; UpdateDialogQueue.showDialog in onResume
     * displays queued prompts.
     */
    private fun showFotaNotifyDialog(forceUpdate: Boolean) {
        UpdateDialogQueue.addDialog(if (forceUpdate) UpdateNotice.FOTA_UPDATE_FORCE else UpdateNotice.FOTA_UPDATE, view)
    }

    /**
     * Sets the banner text and slides it in; the caller sets the protection mode.
     */
    private fun showProtectionPopup(title: String, description: String) {
        view!!.findViewById<MultiFontTextView>(R.id.warning_title).text = title
        view!!.findViewById<MultiFontTextView>(R.id.warning_message).text = description

        view!!.let {
            it.findViewById<RelativeLayout>(R.id.warning_view).let { view ->
                view.startAnimation(AnimationUtils.loadAnimation(view.context, R.anim.slide_in_down))
                view.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Shows the current tip, then every 3 s fades the tip text out over 1 s and swaps in the next
     * tip when the fade ends.
     */
    private fun initialTips() {
        userTip.init()
        view?.findViewById<MultiFontTextView>(R.id.main_page_tips)?.text = userTip.currentMessage()

        val fadeOut = AlphaAnimation(1.0f, 0.0f).apply {
            duration = 1000
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                // The text changes only at the end of the fade, so the next tip appears once the
                // old one has faded out.
                override fun onAnimationEnd(animation: Animation) {
                    view?.findViewById<MultiFontTextView>(R.id.main_page_tips)?.text = userTip.nextTip()
                }

                override fun onAnimationRepeat(animation: Animation) {
                }
            })
        }
        Log.d(TAG, "updateTips > start Observable")
        // Ticks on the main thread; a tick is skipped while the tip text is hidden, such as in
        // protection mode or while the bike moves.
        disposable = Observable.interval(3, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onNext = {
                            if (view!!.findViewById<MultiFontTextView>(R.id.main_page_tips).visibility == View.VISIBLE) {
                                view?.findViewById<MultiFontTextView>(R.id.main_page_tips)?.startAnimation(fadeOut)
                            }
                        },
                        onError = {
                        },
                        onComplete = {
                        }
                )
    }

    /**
     * Sets the views that depend only on pairing, selection and connection, and forwards the regen
     * level when it changes.
     */
    private fun updateBasicViews(state: BikeState) {
        view?.run {
            // The add-wheel button appears only with no wheel paired and the selection closed.
            findViewById<FlatButton>(R.id.add_wheel_button)?.visibility = if (mainState.isSelectionOpen || state.paired) View.GONE else View.VISIBLE
            findViewById<LinearLayout>(R.id.ble_state_view)?.visibility = if (state.paired
                    && !mainState.isSelectionOpen && (!state.btConnected || state.chargerConnected))
                View.VISIBLE else View.GONE
            // The hint is hidden only when connected without a charger; in every other case some
            // hint text is shown.
            findViewById<MultiFontTextView>(R.id.connection_hint)?.visibility =
                    if (state.btConnected && !state.chargerConnected) View.GONE else View.VISIBLE

            // The web page is only told about a regen level the first time and when it differs
            // from the last one sent.
            if (this@MainPage.regenLevel == null || state.regenLevel != this@MainPage.regenLevel) {
                this@MainPage.regenLevel = state.regenLevel
                this@MainPage.displayRegenLevel(state.regenLevel)
            }
        }
    }

    /**
     * Handles a paired wheel: on a link it updates dashboards, wheel state and charger state;
     * without one it resets protection and dashboards and shows a hint matching Bluetooth state.
     */
    private fun updateEeyoPaired(state: BikeState) {
        if (mainState.isBluetoothConnected != state.btConnected) {
            displayBluetoothConnection(state.btConnected)
        }

        if (state.btConnected) {
            // A speed-limit warning is cleared once the wheel reports speed 0.
            if (mainState.protectionMode == ProtectionMode.SPEED_LIMITATION && state.speed == 0) {
                dismissProtectionPopup()
            }

            // A live link cancels the pending connection timeout and resets its flag.
            mainState.isConnectTimeOut = false
            mainHandler.removeMessages(MSG_CONNECTING_TIMEOUT)

            updateCenterDashboard(state)
            updateSubDashboard(state)

            // Compared against Config instead of mainState because displayStandbyOrGo stores the
            // wheel state there.
            if (Config.eeyoWheelOff != state.eeyoWheelOff) {
                displayStandbyOrGo(state.eeyoWheelOff)
            }

            if (mainState.isChargerConnected != state.chargerConnected) {
                displayChargerCableConnection(state.chargerConnected)
            }

            // Lock or unlock tips only make sense with no charger plugged in.
            if (state.chargerConnected) {
                userTip.hideLockOrUnlock()
            } else {
                userTip.showLockOrUnlock()
            }
        } else {
            // Any pending hide is replaced by one sent right away.
            mainHandler.removeMessages(HIDE_WAITING_VIEW)
            mainHandler.sendEmptyMessage(HIDE_WAITING_VIEW)

            dismissProtectionPopup()
            // Cleared so the next connection starts with fresh FOTA and protection state.
            mainState.isFotaChecked = false
            mainState.protectedModeOn = false

            hideDashboardView()
            userTip.hideLockOrUnlock()

            view?.let {
                it.findViewById<ImageView>(R.id.image_ble_state)?.let { v ->
                    v.setImageResource(Config.appDarkMode.themeModeRes.missingBt)
                    // The missing-Bluetooth icon shows only when Bluetooth is off; the scanning
                    // state view shows only when it is on.
                    v.visibility = if (state.btEnabled) View.GONE else View.VISIBLE
                }

                it.findViewById<FrameLayout>(R.id.viewBleState)?.let { v ->
                    v.visibility = if (!state.btEnabled) View.GONE else View.VISIBLE
                }

                // With Bluetooth off the hint asks to enable it; with it on it says connecting and
                // arms a 10 s timeout, or shows the invisible-device hint once that timeout has
                // passed.
                it.findViewById<MultiFontTextView>(R.id.connection_hint)?.let { v ->
                    v.text = if (state.btEnabled) {
                        if (mainState.isConnectTimeOut) {
                            getString(R.string.bluetooth_invisible_hint)
                        } else {
                            // Each redraw while disconnected and before the timeout sends another
                            // delayed timeout message.
                            mainHandler.sendEmptyMessageDelayed(MSG_CONNECTING_TIMEOUT, 10000)
                            getString(R.string.eeyo_connecting_hint)
                        }
                    } else {
                        getString(R.string.bluetooth_off_hint)
                    }
                }
            }
        }
    }

    /**
     * A live link with no paired wheel is dropped: the current wheel is cleared, the link closed
     * and the web page told it is disconnected.
     */
    private fun updateNotPaired(state: BikeState) {
        if (state.btConnected) {
            Config.currentWheel = null
            SwxServBinder.doDisconnect()
            displayBluetoothConnection(false)
        }

        userTip.hideLockOrUnlock()
        view?.run {
            findViewById<LinearLayout>(R.id.ble_state_view)?.visibility = View.GONE
            // The add-wheel button is wired only on this path, that is, whenever a state arrives
            // without a paired wheel.
            findViewById<FlatButton>(R.id.add_wheel_button)?.setOnClickListener(NotPairedClickListener)
        }
    }

    /**
     * Speed always goes to the web page, while the center text follows the chosen center option
     * and its font size depends on the text's value.
     */
    private fun updateCenterDashboard(state: BikeState) {
        val value = DashboardUtil.stringValue(Config.dashboardCenter, state)
        displaySpeed(state.speed)
        displayType(Config.dashboardCenter.type, value, DashboardUtil.ballFontSize(value))
    }

    /**
     * Fills both side dashboards while the wheel is on; an option of NONE hides that side, and a
     * wheel that is off hides all of them.
     */
    private fun updateSubDashboard(state: BikeState) {
        Log.d(TAG, "updateSubDashboard > eeyoWheelOff: " + state.eeyoWheelOff)
        if (!state.eeyoWheelOff) {
            // Debug texts, written only when the debug dashboard setting is enabled.
            if (Config.enableDashboardState) {
                view?.findViewById<MultiFontTextView>(R.id.text_avg_speed)?.text = String.format("average speed: %f", state.avgSpeed)
                view?.findViewById<MultiFontTextView>(R.id.text_cal)?.text = String.format("calories: %f", Config.currentRide.calories)
                view?.findViewById<MultiFontTextView>(R.id.text_consumption)?.text = String.format("battery consumption: %d", Config.dailyRide.batteryConsumption)
                view?.findViewById<MultiFontTextView>(R.id.text_distance)?.text = String.format("distance: %d m", Config.dailyRide.distance)
            }

            if (Config.dashboardLeft == DashboardOption.NONE) {
                view?.findViewById<LinearLayout>(R.id.dashboardLeft)?.visibility = View.GONE
            } else {
                view?.findViewById<LinearLayout>(R.id.dashboardLeft)?.visibility = View.VISIBLE
                view?.findViewById<FlatButton>(R.id.textValueLeft)?.text = DashboardUtil.stringValue(Config.dashboardLeft, state)
            }

            if (Config.dashboardRight == DashboardOption.NONE) {
                view?.findViewById<LinearLayout>(R.id.dashboardRight)?.visibility = View.GONE
            } else {
                view?.findViewById<LinearLayout>(R.id.dashboardRight)?.visibility = View.VISIBLE
                view?.findViewById<FlatButton>(R.id.textValueRight)?.text = DashboardUtil.stringValue(Config.dashboardRight, state)
            }

            view?.run {
                findViewById<TextView>(R.id.dashboardDivider)?.let {
                    val left = findViewById<LinearLayout>(R.id.dashboardLeft)
                    val right = findViewById<LinearLayout>(R.id.dashboardRight)

                    // The divider appears only when both sides are visible, so it never hangs
                    // beside a single panel.
                    it.visibility = if (left?.visibility == View.VISIBLE && right?.visibility == View.VISIBLE) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                }
            }
        } else {
            hideDashboardView()
        }
    }

    /**
     * Shows charging from the cable state, then chooses the hint text and icon from chargingState;
     * every other state brings back the lock or unlock tip.
     */
    private fun updateChargingStatus(state: BikeState) {
        L.d(TAG, "updateChargingStatus > state.chargerConnected=" + state.chargerConnected
                + ", state.chargingState=" + state.chargingState + ", isWheelCharging=" + mainState.isWheelCharging)
        displayCharge(state.chargerConnected)

        // With a charger plugged in the scanning view and the side dashboards give way to the
        // charging display.
        if (state.chargerConnected) {
            view?.findViewById<FrameLayout>(R.id.viewBleState)?.visibility = View.GONE
            hideDashboardView()
        } else {
            view?.findViewById<LottieAnimationView>(R.id.batteryChargingBar)?.let {
                it.cancelAnimation()
                it.visibility = View.GONE
            }
        }

        // The hint text and icon are set through posted runnables, which hideAllViewsOnMainPage
        // cancels on the next redraw.
        when (state.chargingState) {
            ChargingState.CHARGING, ChargingState.CHARGING_FINISH -> {
                mainHandler.post(chargingIndicatorRunnable)
                view?.findViewById<LottieAnimationView>(R.id.batteryChargingBar)?.let {
                    it.visibility = View.VISIBLE
                    it.playAnimation()
                }
            }

            ChargingState.CHARGING_INVALID -> {
                mainHandler.post(chargingErrorRunnable)
                view?.findViewById<LottieAnimationView>(R.id.batteryChargingBar)?.let {
                    it.visibility = View.GONE
                    it.cancelAnimation()
                }
            }

            else -> {
                // Any state other than charging, finished or invalid brings the lock or unlock tip
                // back.
                userTip.showLockOrUnlock()
            }
        }
    }

    /**
     * Honours sAutoUnlock once: on a connected and certified link the flag is cleared before the
     * wheel-on command, so it fires one time only.
     */
    private fun updateConnectionStatus() {
        if (SwxServBinder.isBleConnected() && SwxServBinder.isCertification()) {
            if (sAutoUnlock) {
                sAutoUnlock = false
                SwxServBinder.doWheelOn()
            }
        }
    }

    /**
     * Applies the current theme to the status bar, the native views and both dashboards, then
     * tells the web page which mode is active.
     */
    private fun updateView() {
        val isDarkMode = Config.appDarkMode.isDarkMode
        val themeRes = Config.appDarkMode.themeModeRes

        L.d(TAG, "updateView > isDarkMode: $isDarkMode")
        (activity as RootActivity).changeStatusBarUIColor(themeRes == ThemeModeRes.LIGHT)
        view?.run {
            findViewById<MultiFontTextView>(R.id.connection_hint)?.setTextColor(resources.getColor(themeRes.textColorGeneral, null))
            findViewById<MultiFontTextView>(R.id.main_page_tips)?.setTextColor(resources.getColor(themeRes.textColorTips, null))
            findViewById<MultiFontTextView>(R.id.warning_title)?.setTextColor(resources.getColor(themeRes.textColorWarningView, null))
            findViewById<MultiFontTextView>(R.id.warning_message)?.setTextColor(resources.getColor(themeRes.textColorWarningView, null))
            findViewById<MultiFontTextView>(R.id.protection_text)?.setTextColor(resources.getColor(themeRes.textColorTips, null))
            findViewById<FlatButton>(R.id.textBatteryLevel)?.setTextColor(resources.getColor(themeRes.textColorBattery, null))
            findViewById<FlatButton>(R.id.textDistanceAvailable)?.setTextColor(resources.getColor(themeRes.textColorBattery, null))
            findViewById<TextView>(R.id.batteryDivider)?.setBackgroundColor(resources.getColor(themeRes.colorDashboardDivider, null))
            findViewById<ImageView>(R.id.logo)?.setImageResource(themeRes.logo)
            findViewById<ImageView>(R.id.warning_icon)?.setImageResource(themeRes.protectModeIcon)
            findViewById<ImageView>(R.id.protection_icon)?.setImageResource(themeRes.protectModeHint)
            findViewById<ImageView>(R.id.warning_close)?.setImageResource(themeRes.protectModeClose)
            findViewById<RelativeLayout>(R.id.warning_view)?.setBackgroundResource(themeRes.protectModeBackground)
            // The battery bar's animation itself differs by theme, so it is replaced here rather
            // than recolored.
            findViewById<LottieAnimationView>(R.id.batteryLevelBar)?.setAnimation(themeRes.lottieBatteryBar)

            // Exactly one of the two Bluetooth state animations shows, depending on dark mode.
            findViewById<LottieAnimationView>(R.id.lottieBleStateLight)?.visibility = if (isDarkMode) View.GONE else View.VISIBLE
            findViewById<LottieAnimationView>(R.id.lottieBleStateDark)?.visibility = if (isDarkMode) View.VISIBLE else View.GONE

            initialDashboard(themeRes)
        }
        displayDarkMode(isDarkMode)
    }

    /**
     * Shows at most one of tips or protection hint, by priority: open selection hides both,
     * protection shows its hint, else tips show only while the bike is still.
     */
    private fun updateTipsOrProtection() {
        val hideTips = {
            view?.findViewById<MultiFontTextView>(R.id.main_page_tips)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.protection_hint)?.visibility = View.GONE
        }

        when {
            mainState.isSelectionOpen -> {
                hideTips()
            }
            mainState.protectedModeOn -> {
                view?.findViewById<MultiFontTextView>(R.id.main_page_tips)?.visibility = View.GONE
                view?.findViewById<LinearLayout>(R.id.protection_hint)?.visibility = View.VISIBLE
            }
            else -> {
                view?.findViewById<LinearLayout>(R.id.protection_hint)?.visibility = View.GONE
                view?.findViewById<MultiFontTextView>(R.id.main_page_tips)?.let {
                    // A missing bike state counts as moving, so tips stay hidden until the first
                    // state says the bike is still.
                    it.visibility = if (mainState.bike?.isStill == true) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                }
            }
        }
    }

    /**
     * Redraws the battery view from the last stored state, on the main thread; nothing happens
     * before the first state arrives.
     */
    override fun onMotorModeChanged() {
        mainHandler.post {
            mainState.bike?.let {
                invalidateBatteryView(it)
            }
        }
    }

    override fun isPaused() = isPaused

    /**
     * Posts a low-battery notification, switches the motor to ECO in Config and on the wheel, then
     * updates the web page and the battery view.
     */
    override fun enableEcoMode() {
        L.d(TAG, "enableEcoMode")
        context?.let {
            makeBatteryStatusNotification(it, getString(R.string.low_battery_notify_msg), getString(R.string.low_battery_notify_title))
        }

        Config.motorMode = MotorMode.ECO
        SwxServBinder.doSetMotorMode(MotorMode.ECO.mode)
        displayMode(Config.motorMode.mode)
        onMotorModeChanged()
    }

    /**
     * Last regen level sent to the web page; null means none has been sent yet.
     */
    private var regenLevel: Int? = null
    /**
     * Posted while charging or finished: the hint asks to unplug and the charger icon is shown.
     */
    private val chargingIndicatorRunnable = Runnable {
        view?.findViewById<MultiFontTextView>(R.id.connection_hint)?.let {
            it.text = getString(R.string.charging_unplug_hint)
        }

        view?.findViewById<ImageView>(R.id.image_ble_state)?.let {
            it.setImageResource(Config.appDarkMode.themeModeRes.charger)
        }

        view?.findViewById<ImageView>(R.id.image_ble_state)?.let {
            it.visibility = View.VISIBLE
        }
    }

    /**
     * Posted when chargingState is invalid: the hint reports abnormal charging and the charger
     * error icon is shown.
     */
    private val chargingErrorRunnable = Runnable {
        view?.findViewById<MultiFontTextView>(R.id.connection_hint)?.let {
            it.text = getString(R.string.charging_abnormal_hint)
        }

        view?.findViewById<ImageView>(R.id.image_ble_state)?.let {
            it.setImageResource(Config.appDarkMode.themeModeRes.charger_error)
        }

        view?.findViewById<ImageView>(R.id.image_ble_state)?.let {
            it.visibility = View.VISIBLE
        }
    }

    /**
     * Gets the events that DeviceSensorManager sends while monitoring runs and keeps the latest
     * gravity and linear acceleration values; any exception is logged and the event is dropped.
     */
    private val mSensorChange = object : DeviceSensorManager.ISensorChange {
        override fun onSensorChange(event: SensorEvent) {
            try {
                val values = event.values
                val sensor = event.sensor
                val type = sensor.getType()
                // Logs at most once per 500 events, and only when all three axes exceed
                // SENSOR_THRESHOLD, e.g. values 0.6, -0.7 and 0.9 qualify while 0.6, 0.2 and 0.9
                // do not.
                if (sensorLogCounter % 500 == 0) {
                    sensorLogCounter = 0
                    if (Math.abs(values[0]) > SENSOR_THRESHOLD &&
                            Math.abs(values[1]) > SENSOR_THRESHOLD &&
                            Math.abs(values[2]) > SENSOR_THRESHOLD) {
                        L.d(TAG, "SensorChange: type: " + type +
                                ", values = " + Arrays.toString(values) +
                                ", page = " + this@MainPage.hashCode())
                    }
                }
                sensorLogCounter++

                when (type) {
                    // Other sensor types are ignored apart from the throttled logging above.
                    Sensor.TYPE_GRAVITY -> gravity = values
                    Sensor.TYPE_LINEAR_ACCELERATION -> linearAcceleration = values
                }
            } catch (ex: java.lang.Exception) {
                L.e(TAG, "onSensorChanged error: " + ex + ", " + Utils.getStackTrace(ex))
            }
        }
    }
    /**
     * Counts events for the logging throttle; it is reset to 0 when it reaches a multiple of 500.
     */
    private var sensorLogCounter = 0

    companion object {
        const val TAG = "MainPage"

        /**
         * Message codes for PageHandler; all values are distinct, so each code reaches exactly one
         * branch of handleMessage.
         */
        private const val MSG_INIT_BLE = 1001
        private const val MSG_INIT_DOT_VIEW = 1002
        private const val MSG_UPDATE_DOT_VIEW = 1003
        private const val MSG_CONNECTING_TIMEOUT = 1004

        private const val MSG_TEST_SPEED = 2000
        private const val MSG_TO_SETTINGS = 2001
        private const val MSG_TO_PROFILE = 2002
        private const val MSG_TO_HELP = 2003
        private const val UPDATE_RIDING_DATA = 2004
        private const val HIDE_WAITING_VIEW = 2005

        /**
         * The dashboard page is loaded from the app's bundled assets.
         */
        private const val MAIN_HOME_PAGE = "file:///android_asset/index.html"

        /**
         * Passed as the enabled flag of the back-press callback in onViewCreated.
         */
        private const val ENABLE_DOUBLE_BACK = true
        private const val ENABLE_RIDING_SUMMARY = false

        /**
         * Minimum absolute value on each axis before a sensor event is logged.
         */
        private const val SENSOR_THRESHOLD = 0.5f

        /**
         * One-shot request, set elsewhere, to switch the wheel on at the next resume that finds a
         * certified connection.
         */
        var sAutoUnlock = false
    }
}
