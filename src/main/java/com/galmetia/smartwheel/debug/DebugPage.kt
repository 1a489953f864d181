/*
 * A debug screen that shows toggles for stored Config flags, a dark-theme switch, a main-URL
 * override, Google Fit test buttons and a tappable list of wheel and service commands. Each list
 * tap is matched by its position to a SwxServBinder call, a network request, a page change or a
 * test action. Replies come back through a binder callback that is registered in onCreateView and
 * removed in onDestroyView. That callback sends FOTA results to processFotaCallBack and every
 * other command to DrawTextView, posted through mHandler. mProgressFota is shared state: the Fota
 * Upload item creates it, and processFotaCallBack dismisses it.
 */
package com.galmetia.smartwheel.debug

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ListView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.navigation.Navigation

import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.data.entities.TitleBarInfo
import com.galmetia.smartwheel.googlefit.FitActionRequestCode
import com.galmetia.smartwheel.googlefit.GoogleFitManager
import com.galmetia.smartwheel.helper.DialogHelper
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.helper.navigateSafe
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.service.SwxServBinder
import com.galmetia.smartwheel.service.SwxServBinderCallBack
import com.galmetia.smartwheel.ui.TitleBarPage
import com.galmetia.smartwheel.ui.control.DrawTextView
import com.galmetia.smartwheel.ui.control.FlatButton
import com.galmetia.smartwheel.ui.control.FontEditText
import com.galmetia.smartwheel.ui.control.TitleBar
import com.galmetia.smartwheel.ui.theme.AppTheme
import com.galmetia.smartwheel.ui.theme.ThemeManager
import com.galmetia.smartwheel.webapi.RetrofitClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * TitleBarPage calls the overrides at the bottom of this class (layoutResId, setupTitleBar,
 * enableChangeTheme, updateTheme) to describe and theme this page.
 */
class DebugPage: TitleBarPage() {
    /**
     * Only set when the Fota Upload item is tapped while an activity is attached. It keeps
     * pointing at the dialog after dismiss, so a later FOTA reply calls dismiss on the same dialog
     * again.
     */
    private var mProgressFota: DialogFragment? = null
    companion object {
        private val TAG: String = "DebugPage"
        /**
         * The position of each label must equal the matching constant below, because the click
         * listener switches on list position. For example, "Get Wheel Data" is the eighth entry,
         * so it is position 7, which is GET_WHEEL_DATA. Adding or removing a label without
         * renumbering shifts every command after it.
         */
        private val COMMAND_LIST =
            arrayOf("Start Scan", "Disconnect", "Certificate", "Get Motor", "Set Motor", "Start Pack Info", "Stop Pack Info",
                "Get Wheel Data", "Fota Upload", "Change Key", "Data Transfer ML0", "PMode", "MLGET0", "MLGET1", "QGUID",
                "GetAssistRegenLevel", "SetAssistRegenLevel (3, 0)", "SetAssistRegenLevel (2, 0)",
                "SetAssistRegenLevel (1, 0)", "SetAssistRegenLevel (0, 0)", "ShowTextInMainPage", "VIBRATE DEFAULT", " ",
                "Model Curve", "FOTA SUCCESS", "UNPAIR SUCCESS", "QUERY_ERROR_CODE", "OOBE_COMPLETE", "OOBE_TUTORIAL",
                "FORCE CRASH (DANGER!!!!)", "SET ASSIST 3(OLD)", "SET ASSIST 2(OLD)", "SET ASSIST 1(OLD)", "SET ASSIST 0(OLD)")
        /**
         * Positions in COMMAND_LIST, not protocol codes; they are compared only against the
         * ListView click position.
         */
        private const val START_SCAN = 0
        private const val DISCONNECT = 1
        private const val CERTIFICATE = 2
        private const val GET_MOTOR = 3
        private const val SET_MOTOR = 4
        private const val START_PACK_INFO = 5
        private const val STOP_PACK_INFO = 6
        private const val GET_WHEEL_DATA = 7
        private const val FOTA_UPLOAD = 8
        private const val CHANGE_KEY = 9
        private const val DATA_TRANSFER_ML0 = 10
        private const val TO_PAIR_MODE = 11
        private const val MLGET0 = 12
        private const val MLGET1 = 13
        private const val QGUID = 14
        private const val MOTOR_GET_ASSIST_REGEN = 15
        private const val MOTOR_SET_ASSIST_REGEN_3_0 = 16
        private const val MOTOR_SET_ASSIST_REGEN_2_0 = 17
        private const val MOTOR_SET_ASSIST_REGEN_1_0 = 18
        private const val MOTOR_SET_ASSIST_REGEN_0_0 = 19
        private const val SHOW_TEXT_IN_MAIN_PAGE = 20
        private const val VIBRATE_DEFAULT = 21
        private const val VIBRATE_TEMP = 22
        private const val MODEL_CURVE = 23
        private const val FOTA_SUCCESS = 24
        private const val UNPAIR_SUCCESS = 25
        private const val QUERY_ERROR_CODE = 26
        private const val OOBE_COMPLETE = 27
        private const val OOBE_TUTORIAL = 28
        private const val FORCE_CRASH = 29
        private const val SET_ASSIST_OLD_3 = 30
        private const val SET_ASSIST_OLD_2 = 31
        private const val SET_ASSIST_OLD_1 = 32
        private const val SET_ASSIST_OLD_0 = 33


        fun newInstance() = DebugPage()
    }

    /**
     * Stays null when no activity is attached in onViewCreated, and then the two Fit buttons do
     * nothing because of the safe calls.
     */
    private var googleFit: GoogleFitManager? = null
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment; dumpDataToScreen uses it to touch views on that thread.
     */
    private val mHandler = Handler()
    /**
     * Any exception thrown while handling a reply, including a too-short data array, is logged
     * with its stack trace here instead of escaping into the caller.
     */
    private var mSwxServiceBinderCallback: SwxServBinderCallBack = object : SwxServBinderCallBack(1, 0) {
        override fun onSmartWheelCommandSub(command: Int, data: IntArray) {
            try {

                // This check does not end handling: after asking for the error code, command
                // 110005 still goes on to dumpDataToScreen below.
                if (command == 110005) {
                    SwxServBinder.getErrorCode()
                }

                // 16002 carries FOTA progress, everything else is shown on screen
                if (command == 16002) {
                    processFotaCallBack(data)
                } else {
                    dumpDataToScreen(command, data)
                }
            } catch (e: Exception) {
                L.e(TAG, " onSmartWheelCommandSub:" + e + "," + Utils.getStackTrace(e))
            }
        }
    }

    /**
     * The view lookup happens when the posted block runs, not when it is queued, so the current
     * view at that moment receives the data.
     */
    private fun dumpDataToScreen(commandSub: Int, data: IntArray) {
        mHandler.post {
            requireView().findViewById<DrawTextView>(R.id.draw_text_view)?.dumpDataToScreen(commandSub, data)
        }
    }

    // data[0] is 0 on success; data[1] == 6 marks a finished upload
    private fun processFotaCallBack(data: IntArray) {
        // The reply needs at least two entries to reach data[1]. Examples: [0, 6] shows "Fota
        // upload complete" and closes the dialog; [0, 3] does nothing; [5, 2] shows "Fota fail:2"
        // and closes the dialog.
        if (data[0] == 0) {
            if (data[1] == 6) {
                Toast.makeText(getActivity(), "Fota upload complete", Toast.LENGTH_SHORT).show()
                if (mProgressFota != null) {
                    mProgressFota?.dismiss()
                }
            }
        } else {
            Toast.makeText(getActivity(), "Fota fail:" + data[1], Toast.LENGTH_SHORT).show()
            if (mProgressFota != null) {
                mProgressFota?.dismiss()
            }
        }
    }

    /**
     * The callback is registered each time a view is created, so it receives replies for as long
     * as this view exists.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        SwxServBinder.registerBinderCallBack(mSwxServiceBinderCallback)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroyView() {
        L.d(TAG, "onDestroyView:")
        // This undoes the registration made in onCreateView, so a page whose view is gone stops
        // receiving binder replies; a recreated view registers the same callback again.
        SwxServBinder.unregisterBinderCallBack(mSwxServiceBinderCallback)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let {
            googleFit = GoogleFitManager.getInstance(it)
        }

        // Each checkbox follows the same pattern: its starting state is read from Config, and each
        // click flips the Config value. The CheckBox toggles its own tick on click, so the tick
        // and Config stay equal when they start equal.
        requireView().findViewById<CheckBox>(R.id.always_app_update)?.let {
            it.isChecked = Config.alwaysAppUpdate
        }
        requireView().findViewById<CheckBox>(R.id.always_app_update)?.let {
            it.setOnClickListener { view ->
                Config.alwaysAppUpdate = !Config.alwaysAppUpdate
                // Every click resets lastCheckAppUpdate to 0, whether the flag is being turned on
                // or off.
                Config.lastCheckAppUpdate = 0
            }
        }

        requireView().findViewById<CheckBox>(R.id.always_fota_update)?.let {
            it.isChecked = Config.alwaysFotaUpdate
        }
        requireView().findViewById<CheckBox>(R.id.always_fota_update)?.let {
            it.setOnClickListener { view ->
                Config.alwaysFotaUpdate = !Config.alwaysFotaUpdate
            }
        }

        requireView().findViewById<CheckBox>(R.id.always_charging_reminder)?.let {
            it.isChecked = Config.alwaysChargingReminder
        }
        requireView().findViewById<CheckBox>(R.id.always_charging_reminder)?.let {
            it.setOnClickListener { view ->
                Config.alwaysChargingReminder = !Config.alwaysChargingReminder
            }
        }

        // Read once, so the starting tick reflects Config at the time the view was created.
        val enableDashboardState = Config.enableDashboardState
        requireView().findViewById<CheckBox>(R.id.enable_dashboard_statistics)?.let {
            it.isChecked = enableDashboardState
        }

        requireView().findViewById<CheckBox>(R.id.enable_dashboard_statistics)?.let {
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The tick is set to the opposite of the old Config value before Config is
                    // flipped on the next line, so both end on the new value.
                    requireView().findViewById<CheckBox>(R.id.enable_dashboard_statistics)?.let {
                        it.isChecked = !Config.enableDashboardState
                    }
                    Config.enableDashboardState = !Config.enableDashboardState
                }
            }
            )
        }

        // The tick shows whether the current theme is DARK. A click switches ThemeManager to the
        // other theme, and the CheckBox flips its own tick to match.
        requireView().findViewById<CheckBox>(R.id.cb_dark_mode)?.let {
            it.isChecked = (ThemeManager.getTheme() == AppTheme.DARK)
        }

        requireView().findViewById<CheckBox>(R.id.cb_dark_mode)?.let {
            it.setOnClickListener { view ->
                if (ThemeManager.getTheme() == AppTheme.DARK) {
                    ThemeManager.setTheme(AppTheme.LIGHT)
                } else {
                    ThemeManager.setTheme(AppTheme.DARK)
                }
            }
        }

        // Used only by the VIBRATE DEFAULT list item.
        val vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        requireView().findViewById<FlatButton>(R.id.confirm_button)?.let {
            it.setOnClickListener {
                // The text is stored exactly as typed, with no checks, so an empty field stores an
                // empty URL. If the field is not found, toString on the null result stores the
                // text "null".
                Config.mainUrl = requireView().findViewById<FontEditText>(R.id.main_url)?.editableText.toString()
                Toast.makeText(context, "set "+requireView().findViewById<FontEditText>(R.id.main_url)?.editableText.toString() +" as main url", Toast.LENGTH_LONG).show()
            }
        }
        // The !! makes onViewCreated throw if the layout lacks either Fit button, while the other
        // lookups here skip missing views silently.
        requireView().findViewById<Button>(R.id.btn_insert)!!
            .setOnClickListener { view ->
               googleFit?.checkPermissionsAndRun(FitActionRequestCode.INSERT_FAKE_SESSION)
            }
        requireView().findViewById<Button>(R.id.btn_delete)!!
            .setOnClickListener { view ->
                googleFit?.checkPermissionsAndRun(FitActionRequestCode.DELETE_SESSION)
            }
        // The rows show the labels from COMMAND_LIST in order, which keeps row positions equal to
        // the command constants.
        val cmdAdapter = ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1, COMMAND_LIST.toList())
        requireView().findViewById<ListView>(R.id.list_view_ble_cmd)?.let {
            it.adapter = cmdAdapter
        }

        requireView().findViewById<ListView>(R.id.list_view_ble_cmd)?.let {
            // Here, view is the tapped row, and the navigation items use it to find the
            // NavController that hosts this page.
            it.setOnItemClickListener { _, view, position, _ ->
                when (position) {
                    START_SCAN -> SwxServBinder.doStartScan()
                    DISCONNECT -> SwxServBinder.doDisconnect()
                    CERTIFICATE -> SwxServBinder.doCertificate()
                    GET_MOTOR -> SwxServBinder.getMotorData()
                    SET_MOTOR -> SwxServBinder.setMotor()
                    START_PACK_INFO -> SwxServBinder.doStartPackInfo()
                    STOP_PACK_INFO -> SwxServBinder.doStopPackInfo()
                    GET_WHEEL_DATA -> SwxServBinder.getEcuData()
                    FOTA_UPLOAD -> {
                        // The command is sent first, and the progress dialog is shown next.
                        // Nothing on this page closes the dialog except processFotaCallBack.
                        SwxServBinder.doFota()

                        activity?.let {
                            mProgressFota = DialogHelper.showProgressDialog2(it, "Fota")
                        }
                    }
                    CHANGE_KEY -> SwxServBinder.doExchangeKey()
                    // Sends 4096 bytes that count up 0..255 and repeat 16 times. Index 255 becomes
                    // byte -1, and index 256 wraps back to 0.
                    DATA_TRANSFER_ML0 -> SwxServBinder.doDataTransferML0(ByteArray(4096) { index ->
                        (index % 256).toByte()
                    })
                    TO_PAIR_MODE -> SwxServBinder.doToPairMode()
                    MLGET0 -> SwxServBinder.doMLGet0()
                    MLGET1 -> SwxServBinder.doMLGet1()
                    QGUID -> {
                        // execute() blocks, so it runs on the IO dispatcher. The response is
                        // dropped, and the coroutine is not tied to this page's lifecycle.
                        GlobalScope.launch {
                            withContext(Dispatchers.IO) {
                                val serialNumber = "SWA000116"
                                RetrofitClient.service.getWheelGuid(serialNumber).execute()
                            }
                        }
                    }
                    MOTOR_GET_ASSIST_REGEN -> {
                        SwxServBinder.getMotorAssistRegenLevel()
                    }

                    // The new assist/regen command takes the level first and 0 second. The old SET
                    // ASSIST items at the end send only the level, through doSetAssistLevel.
                    MOTOR_SET_ASSIST_REGEN_3_0 -> {
                        SwxServBinder.doSetNewAssistRegen(3, 0);
                    }
                    MOTOR_SET_ASSIST_REGEN_2_0 -> {
                        SwxServBinder.doSetNewAssistRegen(2, 0);
                    }
                    MOTOR_SET_ASSIST_REGEN_1_0 -> {
                        SwxServBinder.doSetNewAssistRegen(1, 0);
                    }
                    MOTOR_SET_ASSIST_REGEN_0_0 -> {
                        SwxServBinder.doSetNewAssistRegen(0, 0);
                    }
                    VIBRATE_DEFAULT -> {
                        // VibrationEffect exists from API 26. Older devices use the long overload,
                        // and both paths vibrate for 100 ms.
                        if (Build.VERSION.SDK_INT >= 26) {
                            vibrator.vibrate(VibrationEffect.createOneShot(100L, VibrationEffect.DEFAULT_AMPLITUDE))
                        } else {
                            vibrator.vibrate(100L)
                        }
                    }
                    MODEL_CURVE -> {
                        // A plain thread keeps the blocking execute() off the UI thread. If the
                        // response has no body, null is passed on as the curve.
                        Thread {
                            val response = RetrofitClient.service.modelCurve().execute()
                            SwxServBinder.doDataTransferML0(response.body()?.curve)
                        }.start()
                    }
                    FOTA_SUCCESS -> {
                        // The four navigation items (FOTA SUCCESS, UNPAIR SUCCESS, OOBE_COMPLETE,
                        // OOBE_TUTORIAL) differ only in the generated DebugPageDirections action
                        // they pass to navigateSafe.
                        view?.let {
                            val navController = Navigation.findNavController(it)

                            navController.navigateSafe(
                                DebugPageDirections.actionDebugToFotaSuccess()
                            )
                        }
                    }
                    UNPAIR_SUCCESS -> {
                        view?.let {
                            val navController = Navigation.findNavController(it)

                            navController.navigateSafe(
                                DebugPageDirections.actionDebugToUnpairSuccess()
                            )
                        }
                    }
                    QUERY_ERROR_CODE ->{
                        // Sends the error-code query; its reply arrives through the registered
                        // callback and is shown like any other non-FOTA command.
                        SwxServBinder.doQueryErrorCode();
                    }
                    OOBE_COMPLETE -> {
                        view?.let {
                            val navController = Navigation.findNavController(it)

                            navController.navigateSafe(
                                DebugPageDirections.actionDebugToOobeComplete()
                            )
                        }

                    }
                    OOBE_TUTORIAL -> {
                        view?.let {
                            val navController = Navigation.findNavController(it)

                            navController.navigateSafe(
                                DebugPageDirections.actionDebugToOobeTutorial()
                            )
                        }
                    }
                    FORCE_CRASH -> {
                        // Thrown inside the click listener, so it is not caught here and ends the
                        // app process on purpose.
                        throw RuntimeException("Test Crash")
                    }
                    SET_ASSIST_OLD_3 -> {
                        // The old assist commands map SET ASSIST 3 to 0 straight to levels 3 to 0,
                        // which matches the list labels.
                        SwxServBinder.doSetAssistLevel(3)
                    }
                    SET_ASSIST_OLD_2 -> {
                        SwxServBinder.doSetAssistLevel(2)
                    }
                    SET_ASSIST_OLD_1 -> {
                        SwxServBinder.doSetAssistLevel(1)
                    }
                    SET_ASSIST_OLD_0 -> {
                        SwxServBinder.doSetAssistLevel(0)
                    }
                }
            }
        }
    }

    /**
     * Uses the debug settings string as the title, the current theme and a back button. The two
     * trailing booleans are passed through to TitleBarInfo unchanged.
     */
    override fun setupTitleBar(): TitleBarInfo? {
        return TitleBarInfo(R.string.settings_debug,
            ThemeManager.getTheme(),
            TitleBar.HomeButton.BACK,
            true,
            true)
    }

    override fun layoutResId() = R.layout.page_debug

    override fun enableChangeTheme() = true

    /**
     * After the base theme update, the dark-mode and FOTA checkboxes are given the theme's text
     * color. The !! throws if either one is missing from the current view.
     */
    override fun updateTheme(appTheme: AppTheme) {
        super.updateTheme(appTheme)
        context?.let { context ->
            requireView().findViewById<CheckBox>(R.id.cb_dark_mode)!!.setTextColor(
                ContextCompat.getColor(context, appTheme.textViewTheme.textColor))

            requireView().findViewById<CheckBox>(R.id.always_fota_update)!!.setTextColor(
                ContextCompat.getColor(context, appTheme.textViewTheme.textColor))

        }
    }
}
