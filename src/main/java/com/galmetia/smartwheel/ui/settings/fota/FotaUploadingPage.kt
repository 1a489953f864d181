/*
 * Runs a firmware-over-the-air upload screen by feeding bike state from a shared view model and
 * command callbacks from the service binder into a FotaStateMachine built on the page's view.
 * invalidate and handleFota check Bluetooth, connection, charging and battery, then either move
 * the machine toward powering the wheel off or queue a failure. Command 16002 reports upload
 * progress and completion, which update the progress bar and texts. Failures and timeouts travel
 * as messages through a main-looper Handler that records Config.fotaFailedReason and fires
 * FotaFailure; delayed messages act as watchdogs that later reports cancel.
 */
package com.galmetia.smartwheel.ui.settings.fota

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.PowerManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.widget.ContentLoadingProgressBar
import androidx.navigation.Navigation
import com.airbnb.mvrx.BaseMvRxFragment
import com.airbnb.mvrx.activityViewModel
import com.airbnb.mvrx.withState
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.data.entities.BikeState
import com.galmetia.smartwheel.data.entities.FotaEvent
import com.galmetia.smartwheel.data.entities.FotaState
import com.galmetia.smartwheel.data.enums.FotaFailedReason
import com.galmetia.smartwheel.helper.AnalyticManager
import com.galmetia.smartwheel.helper.FotaStateMachine
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.helper.navigateSafe
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.service.SwxServBinder
import com.galmetia.smartwheel.service.SwxServBinderCallBack
import com.galmetia.smartwheel.ui.control.MultiFontTextView
import com.galmetia.smartwheel.ui.control.TitleBar
import com.galmetia.smartwheel.ui.theme.AppTheme
import com.galmetia.smartwheel.viewmodel.BikeStateViewModel
import galmetia.com.smartwheelsdk.EcuLockStatus
import galmetia.com.smartwheelsdk.McuPowerStatus

class FotaUploadingPage : BaseMvRxFragment(){
    /**
     * Scoped to the activity by MvRx, so other fragments of the same activity share this
     * BikeState; each state change calls invalidate.
     */
    private val viewModel: BikeStateViewModel by activityViewModel()
    /**
     * Null means this page holds no lock; acquireWakeLock creates one only when null and
     * releaseWakeLock sets it back to null.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Last whole percent shown, so the UI is touched only when the percent changes.
     */
    private var fotaProgress = 0
    /**
     * Assigned in onViewCreated; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var stateMachine: FotaStateMachine
    companion object {
        private const val TAG = "FotaUploadingPage"
        /**
         * Both failure codes are handled the same way in handleMessage but kept distinct so each
         * kind of pending message can be removed on its own.
         */
        private const val MSG_TO_FOTA_FAIL = 30001
        private const val MSG_FOTA_NO_RESPONSE = 30002
        /**
         * Watchdog: if no FOTA info report arrives within 30 s, the upload fails with NO_RESPONSE.
         */
        private const val DELAY_NO_RESPONSE = 30 * 1000L
        /**
         * Delay after view creation before failing with NO_CONNECTION, unless handleFota removes
         * the message first.
         */
        private const val DELAY_CONNECTION = 10 * 1000L
    }

    /**
     * Handles the cancel button of the [TitleBar] by leaving this page.
     */
    private val homeListener = object : TitleBar.HomeListener{
        override fun onHomeClick(v: View?): Boolean {
            // exit the fota download page
            view?.let {
                Navigation.findNavController(it).navigateUp()
            }
            return true
        }
    }

    /**
     * handle call backs from SWX service
     */
    private var swxServiceBinderCallback = object : SwxServBinderCallBack(1, 0){
        // Dispatches on the command code; work that touches the state machine or views is posted
        // to mainHandler so it runs on the main looper, and any exception from a branch is logged
        // and swallowed.
        override fun onSmartWheelCommandSub(command: Int, data: IntArray) {
            try {
                when (command) {
                    110000 -> {
                        // device connected
                        L.d(TAG, "MSG_ON_DEVICE_CONNECTED > fotaState: ${stateMachine.fotaStateMachine.state}")
                        mainHandler.post { stateMachine.fotaStateMachine.transition(FotaEvent.WheelConnected) }

                    }
                    11001 -> {
                        // ECU current status
                        val result = data[0]
                        val lockStatus = EcuLockStatus.fromValue(data[1])
                        val powerStatus = McuPowerStatus.fromValue(data[2])
                        L.d(TAG, "get ECU current status > result: $result, lockStatus: $lockStatus, powerStatus: $powerStatus")
                        // Config.eeyoWheelOff works as a latch: only the first OFF report while
                        // the flag is false fires WheelPoweredOff and resets progress to 0; later
                        // OFF reports do nothing.
                        if (!Config.eeyoWheelOff && powerStatus == McuPowerStatus.OFF) {
                            Config.eeyoWheelOff = true
                            mainHandler.post {
                                stateMachine.fotaStateMachine.transition(FotaEvent.WheelPoweredOff)
                                updateProgress(0)
                            }
                        }
                    }
                    110002 -> {
                        // FOTA version same
                        try {
                            L.d(TAG, "onCommand: MSG_ON_FOTA_VERSION_SAME")
                        } catch (e: java.lang.Exception) {
                            L.e(TAG, "onCommand: " + e + ", " + Utils.getStackTrace(e))
                        }
                    }
                    16002 -> {
                        // FOTA info: [result, state, version, received, total size]
                        try {
                            // Any FOTA info report, whatever its result, counts as a response and
                            // cancels every pending no-response watchdog.
                            if (mainHandler.hasMessages(MSG_FOTA_NO_RESPONSE)) {
                                mainHandler.removeMessages(MSG_FOTA_NO_RESPONSE)
                            }
                            // A result of 0 is read as a report, 1 as a lost connection; other
                            // result values are ignored.
                            if (data[0] == 0) {
                                val state = data[1]
                                val version = data[2]
                                val received = data[3]
                                val total = data[4]
                                if (state == 2) {
                                    val dataStr = data.contentToString()
                                    L.d(TAG, "onCommand:STATE_DOWNLOAD_BIN. $dataStr")
                                }
                                // Each state 5 report re-arms the watchdog, so the upload fails
                                // only after 30 s with no further report.
                                if (state == 5) {
                                    // uploading bin data
                                    val msg = mainHandler.obtainMessage(
                                        MSG_FOTA_NO_RESPONSE, FotaFailedReason.NO_RESPONSE
                                    )
                                    mainHandler.sendMessageDelayed(msg, DELAY_NO_RESPONSE)
                                    mainHandler.post {
                                        // Example: received 512 of total 2048 gives 51200 / 2048 =
                                        // 25. With total 0 the float division gives Infinity,
                                        // which toInt turns into Int.MAX_VALUE, or NaN for 0 / 0,
                                        // which becomes 0.
                                        val progress = ((received.toFloat() * 100) / total).toInt()
                                        if (fotaProgress != progress) {
                                            L.i(TAG, "FOTA process: $received / $total ($progress %)")
                                            fotaProgress = progress
                                            updateProgress(fotaProgress)
                                        }
                                    }
                                } else if (state == 6) {
                                    // upload completed
                                    L.d(TAG, "onCommand:STATE_FOTA_UPLOAD_COMPLETE.")
                                    // No watchdog is re-armed here, so after completion the one
                                    // removed above stays cancelled.
                                    mainHandler.post {
                                        stateMachine.fotaStateMachine.transition(FotaEvent.FotaSuccess)
                                        updateProgress(100)
                                        // Records for other screens that a completed upload should
                                        // be checked; it is set after the FotaSuccess transition
                                        // in the same posted block.
                                        Config.needCheckFotaSuccess = true
                                        view?.findViewById<MultiFontTextView>(R.id.text_fota_downloading)?.setText(R.string.update_download_complete_title)
                                        view?.findViewById<MultiFontTextView>(R.id.text_fota_reminder)?.setText(R.string.update_download_complete_msg)
                                    }
                                }
                            } else if (data[0] == 1) {
                                // NO_CONNECTION
                                L.e(TAG, "onCommand: FOTA_DL get RES_FAIL")
                                // sendToTarget queues the failure at once on the main looper,
                                // while the analytics call runs on the callback's own thread.
                                mainHandler.obtainMessage(
                                    MSG_TO_FOTA_FAIL, FotaFailedReason.NO_CONNECTION
                                ).sendToTarget()
                                AnalyticManager.logFotaFail()
                            }
                        } catch (e: java.lang.Exception) {
                            L.e(TAG, "onCommand: " + e + ", "+ Utils.getStackTrace(e))
                        }
                    }
                    else -> {
                        // Ignore
                    }
                }
            } catch (e: Exception) {
                L.e(TAG, "onCommand: $e, ${Utils.getStackTrace(e)}")
            }
        }
    }

    /**
     * Runs on the main looper; only the two failure codes act, other codes are just logged.
     * Returning false lets Handler's own handleMessage run as well.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper(), object : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            try {
                L.d(TAG, "handleMessage: " + msg.what)
                if (msg.what == MSG_TO_FOTA_FAIL || msg.what == MSG_FOTA_NO_RESPONSE) {
                    // Every sender in this class passes a FotaFailedReason as obj; a wrong type
                    // would throw and be logged by the catch below.
                    val newFotaFailedReason = msg.obj as FotaFailedReason
                    L.w(
                        TAG, "handleMessage: FOTA FAIL: " + msg.what +
                                 " ----- fotaState=" +
                                 stateMachine.fotaStateMachine.state + ", new state=" +
                                 newFotaFailedReason.name + ", old state=" +
                                 Config.fotaFailedReason
                    )
                    // The global reason is overwritten by the latest failure; the previous value
                    // appears only in the log above.
                    Config.fotaFailedReason = newFotaFailedReason
                    stateMachine.fotaStateMachine.transition(FotaEvent.FotaFailure)
                }
            } catch (e: java.lang.Exception) {
                L.e(TAG, "exception in handleMessage: $e, stack trace: ${Utils.getStackTrace(e)}")
            }
            return false
        }
    })

    /**
     * Acquire a wake lock while FOTA is updating
     */
    private fun acquireWakeLock() {
        // No-op while a lock exists, so repeated onResume calls don't stack locks.
        if (wakeLock == null) {
            L.d(TAG, "acquireWakeLock")
            val pm = activity?.getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "FotaUploadingPage:FotaUpdate1"
            )
            // The timeout releases the partial lock after 600000 ms even if releaseWakeLock is
            // never called; the window flag separately keeps the screen on.
            wakeLock?.acquire(10 * 60000L /*10 minutes*/)
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * Charging is checked before low battery, and either one queues an immediate failure;
     * otherwise only the Idle and PoweringOff states lead to any action.
     */
    private fun handleFota(bikeState: BikeState) {
        // Also cancels the 10-s connection timeout from onViewCreated and any failure queued
        // earlier but not yet delivered, so the checks below decide afresh.
        if (mainHandler.hasMessages(MSG_TO_FOTA_FAIL)) {
            mainHandler.removeMessages(MSG_TO_FOTA_FAIL)
        }
        if (bikeState.chargerConnected) {
            L.e(TAG, "ERROR: charging")
            mainHandler.obtainMessage(MSG_TO_FOTA_FAIL, FotaFailedReason.CHARGING).sendToTarget()
        } else if (bikeState.lowBattery) {
            L.e(TAG, "ERROR: low battery")
            mainHandler.obtainMessage(
                MSG_TO_FOTA_FAIL, FotaFailedReason.LOW_BATTERY
            ).sendToTarget()
        } else {

            // power off wheel
            L.w(TAG, "invalidate > state=" + stateMachine.fotaStateMachine.state)
            val fotaState = stateMachine.fotaStateMachine.state
            if (fotaState == FotaState.Idle) {
                // The transition is posted, so it runs after this invalidate returns; the choice
                // uses this bikeState snapshot, not Config.eeyoWheelOff.
                mainHandler.post {
                    if (bikeState.eeyoWheelOff) {
                        stateMachine.fotaStateMachine.transition(FotaEvent.WheelPoweredOff)
                        updateProgress(0)
                    } else {
                        stateMachine.fotaStateMachine.transition(FotaEvent.TryPowerOff)
                    }
                }

                // Arms the 30-s watchdog for the power-off step; it is cancelled only by a later
                // 16002 report or onDestroyView.
                val msg = mainHandler.obtainMessage(
                    MSG_FOTA_NO_RESPONSE, FotaFailedReason.NO_RESPONSE
                )
                mainHandler.sendMessageDelayed(msg, DELAY_NO_RESPONSE)
            } else {
                if (fotaState == FotaState.PoweringOff) {
                    // Each invalidate while PoweringOff queues one more watchdog; removeMessages
                    // in the 16002 branch clears all copies at once.
                    val msg = mainHandler.obtainMessage(
                        MSG_FOTA_NO_RESPONSE, FotaFailedReason.NO_RESPONSE
                    )
                    mainHandler.sendMessageDelayed(msg, DELAY_NO_RESPONSE)
                } else {
                    // States other than Idle and PoweringOff, such as FotaStarted, leave the
                    // pending messages as they are.
                    L.d(TAG, "invalidate > skip state")
                }
            }
        }
    }

    /**
     * Releases only a held lock and logs any exception; the field is cleared in every case, so the
     * next acquire creates a fresh lock.
     */
    private fun releaseWakeLock() {
        if (wakeLock != null) {
            L.d(TAG, "releaseWakeLock")
            try {
                if (wakeLock?.isHeld == true) {
                    wakeLock?.release()
                }
            } catch (e: Exception) {
                L.e(TAG, "release wake lock exception: $e")
            }
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        wakeLock = null
    }

    /**
     * value is a percent formatted into fota_progress_text and set on the bar; if the view is
     * gone, both lookups yield null and nothing changes.
     */
    private fun updateProgress(value: Int) {
        L.d(TAG, "updateProgress > progress: $value")
        view?.findViewById<MultiFontTextView?>(R.id.text_fota_upload_progress_value)?.text = getString(R.string.fota_progress_text, value)
        view?.findViewById<ContentLoadingProgressBar?>(R.id.progressbar_fota_upload_progress)?.progress = value
    }

    /**
     * Bluetooth off fails at once with NO_CONNECTION, a connected wheel goes to handleFota, and a
     * disconnected wheel fails only in FotaStarted; otherwise the 10-s timeout from onViewCreated
     * decides.
     */
    override fun invalidate() = withState(viewModel) { bikeState ->
        L.d(TAG, "attempt to upload, state = $bikeState")
        if (!bikeState.btEnabled) {
            L.e(TAG, "ERROR: bluetooth is off")
            mainHandler.obtainMessage(
                MSG_TO_FOTA_FAIL, FotaFailedReason.NO_CONNECTION
            ).sendToTarget()
        } else{
            if (bikeState.wheelConnected) {
                // start the fota activity
                handleFota(bikeState)
            } else {
                if (stateMachine.fotaStateMachine.state == FotaState.FotaStarted) {
                    // for connection lost
                    L.e(TAG, "ERROR: ble no connection")
                    mainHandler.obtainMessage(
                        MSG_TO_FOTA_FAIL, FotaFailedReason.NO_CONNECTION
                    ).sendToTarget()
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // The title bar is hidden on arrival, but its cancel listener stays registered until
        // onDestroyView.
        TitleBar.inst()?.let {
            it.setTitle("", AppTheme.LIGHT, TitleBar.HomeButton.CANCEL)
            it.registerHomeListener(homeListener)
            it.hide() // hide when the page arrive
        }
        return inflater.inflate(R.layout.page_fota_upload, container, false)
    }

    /**
     * Removing both message kinds keeps failures from reaching the state machine after the view is
     * gone; StopFota is sent and the binder callback unregistered afterwards.
     */
    override fun onDestroyView() {
        L.d(TAG, "onDestroyView")
        super.onDestroyView()
        if (mainHandler.hasMessages(MSG_TO_FOTA_FAIL)) {
            mainHandler.removeMessages(MSG_TO_FOTA_FAIL)
        }
        if (mainHandler.hasMessages(MSG_FOTA_NO_RESPONSE)) {
            mainHandler.removeMessages(MSG_FOTA_NO_RESPONSE)
        }
        stateMachine.fotaStateMachine.transition(FotaEvent.StopFota)
        SwxServBinder.unregisterBinderCallBack(swxServiceBinderCallback)
        TitleBar.inst()?.unregisterHomeListener(homeListener)
    }

    override fun onPause() {
        L.d(TAG, "onPause")
        super.onPause()
        // The wake lock and keep-screen-on flag are held only while the page is resumed; onResume
        // takes them again.
        releaseWakeLock()
    }

    /**
     * Acquires the wake lock, re-checks the bike state and leaves the page
     * when FOTA has failed or completed.
     ***/
    override fun onResume() {
        // invalidate only queues transitions and failures on mainHandler, so the state read below
        // is the one before those queued steps run.
        super.onResume()
        acquireWakeLock()
        invalidate()
        val fotaStatus = stateMachine.fotaStateMachine.state
        if (fotaStatus == FotaState.FotaFailed) {
            // navigate back to the previous page
            L.w(TAG, "onResume > navigateUp!!")
            view?.let{
                Navigation.findNavController(it).navigateUp()
            }
        } else {
            if (fotaStatus == FotaState.FotaCompleted) {
                // navigate to the FOTA success page
                L.w(TAG, "onResume > navigate Fota Success!!")
                // A completed upload leads to the success page only when Config.isShowFotaSuccess
                // is set; otherwise the page stays.
                if (Config.isShowFotaSuccess) {
                    view?.let {
                        Navigation.findNavController(it)
                            .navigateSafe(FotaUploadingPageDirections.actionFotaUploadingToFotaSuccess())
                    }
                }
            } else {
                L.w(TAG, "onResume > fotaStatus: ${stateMachine.fotaStateMachine.state}")
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        L.i(TAG, "onViewCreated > Eeyo status : " +
                 "SwxServBinder::connected=${SwxServBinder.isBleConnected()}" +
                 ", eeyoWheelOff=${Config.eeyoWheelOff}")
        // Callbacks can start arriving once registered, and the state machine below is built right
        // after.
        SwxServBinder.registerBinderCallBack(swxServiceBinderCallback)
        // A new state machine is created for each view, bound to that view.
        stateMachine = FotaStateMachine(view)
        // time out
        val msg: Message = mainHandler.obtainMessage(
            MSG_TO_FOTA_FAIL, FotaFailedReason.NO_CONNECTION
        )
        // Unless a connected invalidate reaches handleFota within 10 s and removes it, this fires
        // FotaFailure with NO_CONNECTION.
        mainHandler.sendMessageDelayed(msg, DELAY_CONNECTION)
    }
}
