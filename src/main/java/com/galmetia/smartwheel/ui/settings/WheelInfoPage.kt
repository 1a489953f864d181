/*
 * Builds the wheel info settings screen. initSettings turns the current wheel record and Config
 * firmware values into a list of rows, and mListener turns taps on three of those rows into
 * navigation actions. onViewCreated registers a preference listener and asks the view model to
 * check for a firmware update; a positive result marks the firmware row through showFota. A change
 * to the ECU firmware preference rebuilds the whole list. onDestroyView removes the listener and
 * clears the view model's update state.
 */
package com.galmetia.smartwheel.ui.settings

import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import com.galmetia.smartwheel.App
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.data.entities.GeneralSettingItem
import com.galmetia.smartwheel.data.entities.RightIndicator
import com.galmetia.smartwheel.data.entities.SettingItem
import com.galmetia.smartwheel.data.entities.SettingTitle
import com.galmetia.smartwheel.data.entities.TitleBarInfo
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.helper.navigateSafe
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.ui.theme.AppTheme
import com.galmetia.smartwheel.viewmodel.WheelInfoViewModel
import javax.inject.Inject
import org.joda.time.DateTime

@Suppress("PrivatePropertyName")
class WheelInfoPage : BaseSettingPage() {

    companion object {
        private const val TAG = "WheelInfoPage"
        /**
         * Only this code is acted on in mainHandler; any other code is just logged.
         */
        private const val MSG_REFRESH_TOKEN_EXPIRED = 0x6E
    }

    //初始化item
    override fun initSettings(): List<SettingItem> {
        //取得WheelInfo
        val wheelInfo = Config.getCurrentWheel()
        L.d(TAG, "wheel create time: ${wheelInfo?.createdTime}")
        //wheelInfo?.createdTime 可能為空值
        val createdDate = wheelInfo?.createdTime?.let {
            // createdTime is multiplied by 1000, so it is read as seconds: 1 becomes 1000 ms. Zero
            // and null both give an empty date string, and the date is formatted in DateTime's
            // default time zone.
            if (it != 0L) {
                val date = DateTime(it * 1000)
                date.toString("yyyy-MM-dd")
            } else {
                ""
            }
        } ?: ""

        // The base order is ID, activated date, firmware version, deactivate. The optional volume
        // row is inserted later, so the firmware row's position depends on the version check.
        val datas = arrayListOf(
            //車輛ID
            GeneralSettingItem.Builder().id(WheelInfo.WHEEL_INFO_ID.name)
                .title(SettingTitle.ContextWithHint(wheelInfo?.wheelBLEName ?: " ", getString(WheelInfo.WHEEL_INFO_ID.resId)))
                .rightIndicator(RightIndicator.Empty)
                .itemListener(mListener)
                .build(),

            //車輛啟用日期
            GeneralSettingItem.Builder().id(WheelInfo.WHEEL_INFO_ACTIVATED_DATE.name)
                .title(SettingTitle.ContextWithHint(createdDate, getString(WheelInfo.WHEEL_INFO_ACTIVATED_DATE.resId)))
                .rightIndicator(RightIndicator.Empty)
                .itemListener(mListener)
                .build(),

            //韌體版本
            GeneralSettingItem.Builder().id(WheelInfo.WHEEL_INFO_FIRMWARE_VERSION.name)
                .title(SettingTitle.ContextWithHint(Config.getEcuFWVersion(), getString(WheelInfo.WHEEL_INFO_FIRMWARE_VERSION.resId)))
                .rightIndicator(RightIndicator.Empty)
                .itemListener(mListener)
                .build(),

            //車輛取消啟用
            GeneralSettingItem.Builder().id(WheelInfo.WHEEL_INFO_DEACTIVATED_DATE.name)
                .title(SettingTitle.ContextOnly(getString(WheelInfo.WHEEL_INFO_DEACTIVATED_DATE.resId)))
                .rightIndicator(RightIndicator.Arrow())
                .itemListener(mListener)
                .build()
        )

        // The check is strictly greater: 110 gives no volume row, 111 gives one. Inserting at
        // index 2 puts it between the date row and the firmware row.
        if(Config.getFwVersionNumber() > 110){//大於110才會有韌體音量
            datas.add(2, GeneralSettingItem.Builder().id(WheelInfo.WHEEL_INFO_MOTOR_VOLUME.name)
                .title(SettingTitle.ContextOnly(getString(WheelInfo.WHEEL_INFO_MOTOR_VOLUME.resId)))
                .rightIndicator(RightIndicator.Arrow())
                .itemListener(mListener)
                .build())
        }

        return datas
    }

    /**
     * Bound to the main looper, so navigation touches the view on the UI thread. Once the view is
     * destroyed, view is null and the message is dropped.
     */
    private val mainHandler = Handler(Looper.getMainLooper(), Handler.Callback { msg ->
        try {
            // Used only for the log line: 0x6E is printed as (0x006e).
            var strMsg = "(0x%04x)".format(msg.what)

            L.d(TAG, "msg received what = $strMsg")
            when (msg.what) {
                MSG_REFRESH_TOKEN_EXPIRED -> {
                    view?.let {
                        val action = WheelInfoPageDirections.actionWheelInfoToRoot()

                        Navigation.findNavController(it).navigateSafe(action)
                    }
                }
            }
        } catch (e: Exception) {
            L.e(TAG, "handleMessage: $e, ${Utils.getStackTrace(e)}")
        }

        // Returning false lets the Handler's own handleMessage run after this callback.
        false
    })

    /**
     * name is the item id used for lookup and click dispatch.
     */
    enum class WheelInfo(val index: Int, @StringRes val resId: Int) {
        // index matches the row order only when the volume row is present; without it, the
        // firmware row sits at position 2.
        WHEEL_INFO_ID(0, R.string.settings_wheel_info_wheel_id),
        WHEEL_INFO_ACTIVATED_DATE(1, R.string.settings_wheel_info_activated_date),
        WHEEL_INFO_MOTOR_VOLUME(2, R.string.Settings_wheel_info_motor_volume),
        WHEEL_INFO_FIRMWARE_VERSION(3, R.string.settings_wheel_info_firmware_version),
        WHEEL_INFO_DEACTIVATED_DATE(4, R.string.settings_wheel_info_deactivate);
    }

    private val mListener: SettingsAdapter.OnItemListener = object : SettingsAdapter.OnItemListener {
        // The ID and activated date rows have no branch here, so taps on them do nothing.
        // Exceptions from navigation are logged and not rethrown.
        override fun onItemClicked(view: View, item: SettingItem, position: Int) {
            try {
                if (item.id == WheelInfo.WHEEL_INFO_FIRMWARE_VERSION.name) {
                    // The firmware row navigates only after showFota has set its indicator to
                    // Update, and forceUpdate is always passed as false.
                    if ((item.rightIndicator == RightIndicator.Update)) {
                        val action = WheelInfoPageDirections.actionWheelInfoToFotaReleaseNote(false)
                        Navigation.findNavController(view).navigateSafe(action)
                    }
                } else if (item.id == WheelInfo.WHEEL_INFO_MOTOR_VOLUME.name) {
                    val action = WheelInfoPageDirections.actionWheelInfoToMotorVolume()
                    Navigation.findNavController(view).navigateSafe(action)
                } else if (item.id == WheelInfo.WHEEL_INFO_DEACTIVATED_DATE.name) {
                    val action = WheelInfoPageDirections.actionWheelInfoToConfirmUnpair()
                    Navigation.findNavController(view).navigateSafe(action)
                }
            } catch (e: Exception) {
                L.e(TAG, "onItemClicked: $e, ${Utils.getStackTrace(e)}")
            }
        }
    }

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory
    private lateinit var viewModel: WheelInfoViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Injection must come before the provider call, because viewModelFactory is lateinit and
        // would throw if it were read first.
        App.appComponent.inject(this)

        viewModel = ViewModelProviders.of(this, viewModelFactory).get(WheelInfoViewModel::class.java)
    }

    override fun onDestroyView() {
        L.d(TAG, "onDestroyView()")
        super.onDestroyView()

        // The view model is cleared when the view goes away; checkFotaUpdate is called again on
        // the next onViewCreated.
        viewModel.clearFota()
        // Pairs with the registration in onViewCreated, so later preference changes no longer
        // rebuild this screen's adapter.
        Config.unregisterOnSharedPreferenceChangeListener(onPrefChange)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Config.registerOnSharedPreferenceChangeListener(onPrefChange)

        viewModel.checkFotaUpdate()
        // Observed with viewLifecycleOwner, so delivery stops when the view is destroyed, not when
        // the fragment is.
        viewModel.fotaUpdate.observe(viewLifecycleOwner, Observer {
            L.d(TAG, "fotaUpdate observe > fotaUpdate = $it")

            it?.let { inData ->
                if (inData.needToUpdate) {
                    // The toast only reports that the always-update setting is on. showFota runs
                    // whenever needToUpdate is true, with or without that setting.
                    if (Config.getAlwaysFotaUpdate())
                        Toast.makeText(activity, "always enable fota update", Toast.LENGTH_SHORT).show()
                    showFota()
                }
            }
        })

    }

    override fun setupTitleBar(): TitleBarInfo? {
        return TitleBarInfo(R.string.wheel_info_title, AppTheme.LIGHT, dividerVisible = false, enableChangeTheme = false)
    }

    /**
     * Changes the existing firmware row in place and refreshes the whole adapter. It does nothing
     * if the adapter or the row is absent.
     */
    private fun showFota() {
        settingAdapter?.let { it ->
            it.getItemWithId(WheelInfo.WHEEL_INFO_FIRMWARE_VERSION.name)?.let {
                it.rightIndicator = RightIndicator.Update
            }
            it.notifyDataSetChanged()
        }
    }

    private val onPrefChange = object : SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
            try {
                L.d(TAG, "sharedPreferences: $key, ${this@WheelInfoPage.hashCode()}")
                // All other keys are ignored.
                when (key) {
                    //ECU firmware version changed: rebuild the item list
                    "AppSettings_ECU_FWVersion" -> {
                        // initSettings re-runs the volume check and creates the firmware row with
                        // an Empty indicator, so an Update mark from showFota is lost until
                        // showFota runs again.
                        var items = initSettings()
                        settingAdapter?.setItemList(items)
                        settingAdapter?.notifyDataSetChanged()
                    }
                }
            } catch (e: Exception) {
                L.e(TAG, "OnSharePref:${e},${Utils.getStackTrace(e)}")
            }
        }
    }
}
