/*
 * Decides which screen to show first and navigates there from an otherwise empty layout. The chain
 * starts in onViewCreated with runInitialization, which checks login and EULA state. getWheelList
 * then loads the user's wheels from the server or, when offline, from a cached copy. dealWheel or
 * dealEmptyList records the outcome on the shared Config object, and runPersonalSettings chooses
 * the final destination. A 20-second main-thread Handler message restarts the chain if the
 * download has not finished, and downloadUserWheels clears that message when it ends.
 */
package com.galmetia.smartwheel.ui

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.helper.NetworkHelper
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.helper.navigateSafe
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.model.WheelData
import com.galmetia.smartwheel.service.SwxServBinder
import com.galmetia.smartwheel.ui.control.TitleBar
import com.galmetia.smartwheel.webapi.RetrofitClient
import java.util.Arrays
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * 路由分配頁
 * if no valid authData -> landing
 * if no agreeEula -> eula
 * if no wheel && !pairingCompleted -> pairingIntro
 * if !agreeOptimization -> bodyData
 * if '騎乘資料蒐集' && '身形資料設定' -> agreeOptimization = true
 * -> main
 */
class RootFragment : Fragment(), CoroutineScope by MainScope() {
    private var mContext: Context? = null
    /**
     * Main-looper handler that handles only MSG_TIMEOUT; it is assigned in the init block, so it
     * exists before any lifecycle callback posts to it.
     */
    private val handler: Handler

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        L.d(TAG, "onActivityCreated")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        L.d(TAG, "onCreateView")
        // inst() may return null, in which case the title bar is left as it is.
        TitleBar.inst()?.hide()

        return inflater.inflate(R.layout.fragment_root, container, false)
    }

    override fun onDestroy() {
        // Dropping the pending timeout first keeps it from calling runInitialization after
        // destruction; cancel() ends the MainScope, stopping any download coroutine still running.
        handler.removeCallbacksAndMessages(null)
        cancel()
        super.onDestroy()
        L.d(TAG, "onDestroy")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        L.d(TAG, "onDestroyView")
    }

    override fun onPause() {
        super.onPause()
        L.d(TAG, "onPause")
    }

    override fun onResume() {
        super.onResume()
        L.d(TAG, "onResume")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        L.d(TAG, "onViewCreated")

        // Routing starts only once the view exists, because every navigation step looks up the
        // NavController from view and does nothing when view is null.
        runInitialization()
    }

    /**
     * Precondition: list is non-empty, since list[0] throws otherwise, and every caller checks for
     * emptiness first. For example, with a list of two wheels the first becomes currentWheel,
     * pairing is marked complete, and routing continues in runPersonalSettings.
     */
    private fun dealWheel(list: Array<WheelData>) {
        val size = list.size
        val str = "$view"
        val str2 = Arrays.toString(list)
        L.d(TAG, "dealWheel get wheel: $size, view = $str, wheel = $str2")
        Config.currentWheel = list[0]
        Config.isPairingCompleted = true
        runPersonalSettings()
        return
    }

    /**
     * A user who has paired before but now has no wheels is not sent back to pairing: the current
     * wheel is cleared, the service connection is dropped, and routing continues. Only a user who
     * has never paired lands on the pairing intro.
     */
    private fun dealEmptyList() {
        L.w(TAG, "dealEmptyList, isPairing = ${Config.isPairingCompleted}")
        if (Config.isPairingCompleted) {
            Config.currentWheel = null
            SwxServBinder.doDisconnect()
            runPersonalSettings()
        } else {
            val view = view
            if (view != null) {
                Navigation.findNavController(view)
                    .navigateSafe(RootFragmentDirections.actionRootToPairingIntro())
            }
        }
    }

    /**
     * A successful response replaces the stored list, and a null body counts as empty. An error
     * response falls back to the stored list. A thrown exception skips the wheel decision and goes
     * to runPersonalSettings. The finally block cancels the timeout on every one of these paths.
     */
    private suspend fun downloadUserWheels() {
        try {
            val response = RetrofitClient.service.getUserWheels()
            if (response.isSuccessful) {
                val wheelList = response.body() ?: arrayOf<WheelData>()
                Config.setWheelList(wheelList)

                val wheelStr = Arrays.toString(wheelList)
                L.w(TAG, "get wheel list onSuccess wheelList = $wheelStr")

                if (wheelList.isEmpty()) {
                    dealEmptyList()
                } else {
                    dealWheel(wheelList)
                }
            } else {
                val list: List<WheelData>? = Config.getWheelList()?.toList()
                L.w(
                    TAG,
                    "get wheel list fail, local wheelList = $list" +
                            ", error code: ${response.code()}" +
                            ", error message: ${response.message()}"
                )
                // A code of -1 leaves currentWheel and pairing state untouched and goes straight
                // to personal settings; any other error code decides from the list saved by an
                // earlier successful download.
                if (response.code() == -1) {
                    runPersonalSettings()
                } else { // use local cache
                    if (list == null || list.isEmpty()) {
                        dealEmptyList()
                    } else {
                        if (list.isNotEmpty()) {
                            dealWheel(list.toTypedArray())
                        }
                    }
                }
            }
        } catch (e: Exception) {
            L.e(TAG, "getUserWheels onFailure > ${Utils.getStackTrace(e)}")
            runPersonalSettings()
        } finally {
            // Removing the timeout after routing stops the handler from rerunning
            // runInitialization once a result has been handled.
            handler.removeMessages(MSG_TIMEOUT)
        }
    }

    private fun getWheelList() {
        L.d(TAG, "trying to get wheel list")

        // The timeout is posted before the request starts; if downloadUserWheels has not cleared
        // it within 20 seconds, the handler reruns runInitialization from the top.
        handler.sendEmptyMessageDelayed(MSG_TIMEOUT, 20 * 1000L) // 20 seconds
        if (NetworkHelper.isNetworkAvailable()) {
            // Running on the main dispatcher keeps the routing calls that follow the response on
            // the UI thread.
            launch(Dispatchers.Main) {
                downloadUserWheels()
            }
        } else {
            // Offline, the decision uses Config.wheelList_2 rather than the list read through
            // getWheelList on the error path; null and empty both count as having no wheels.
            val list: Array<WheelData>? = Config.wheelList_2
            if (list == null || list.isEmpty()) {
                dealEmptyList()
            } else {
                dealWheel(list)
            }
        }
    }

    private fun runInitialization() {
        L.i(
            TAG,
            "runInitialization:\n" +
                    "isValidAuthData = ${Config.isValidAuthData},\n" +
                    "isEulaAgreed = ${Config.isEulaAgreed},\n" +
                    "${Config.userProfile},\n" +
                    "isPairingComplete = ${Config.isPairingCompleted},\n" +
                    "isAgreedExperienceOptimization = ${Config.isAgreedExperienceOptimization},\n" +
                    "isFromEOToWeightHeight = ${Config.isFromEOToWeightHeight}"
        )

        // The checks run in a fixed order, and each return exits runInitialization itself, so only
        // one navigation is triggered per call.
        view?.let {
            if (!Config.isValidAuthData) {
                Navigation.findNavController(it).navigateSafe(RootFragmentDirections.actionRootToLanding())
                return
            }
            if (!Config.isEulaAgreed) {
                Navigation.findNavController(it).navigateSafe(RootFragmentDirections.actionRootToEula(isFromLogin = false))
                return
            }
            getWheelList()
        }
    }

    private fun runPersonalSettings() {
        // The flag is read once here, so setting it to true below does not change which branch
        // this call takes.
        val isAgreedExperienceOptimization = Config.isAgreedExperienceOptimization
        L.d(TAG, "runPersonalSettings - isAgreedExperienceOptimization: $isAgreedExperienceOptimization")
        view?.let {
            if (!isAgreedExperienceOptimization) {
                /* check whether 設定身形 & 同意資料蒐集 are both set */
                if (Config.isRidingDataCollection && Config.isPhysicalAttributesAvailable) {
                    L.d(TAG, "toMain")
                    Config.isAgreedExperienceOptimization = true
                    Navigation.findNavController(it).navigateSafe(RootFragmentDirections.actionRootToMain())
                } else {
                    L.d(TAG, "toBodyData")
                    Navigation.findNavController(it).navigateSafe(RootFragmentDirections.actionRootToBodyData())
                }
            } else {
                // A null userProfile makes the comparison false, which sends the user to main.
                if (Config.isFromEOToWeightHeight && Config.userProfile?.needInitialization() == true) {
                    L.d(TAG, "toMeasureUnit")
                    Navigation.findNavController(it).navigateSafe(RootFragmentDirections.actionRootToMeasureUnit(2))
                } else {
                    L.d(TAG, "toMain")
                    Navigation.findNavController(it).navigateSafe(RootFragmentDirections.actionRootToMain())
                }
            }
        }
        return
    }

    companion object {
        const val TAG = "RootFragment"
        /**
         * The only message this handler posts, removes and handles.
         */
        const val MSG_TIMEOUT = 0
    }

    init {
        // Returning false lets the Handler also run its own handleMessage, which this class does
        // not override.
        handler = Handler(Looper.getMainLooper(), Handler.Callback { msg ->
            if (msg.what == MSG_TIMEOUT) {
                L.e(TAG, "get wheel list timeout, probably refreshToken timeout")
                runInitialization()
            }
            return@Callback false
        })
    }
}
