/*
 * Builds the power-option settings list and reacts to taps on its rows. initSettings returns an
 * auto-off row and, when Config.fwVersionNumber is above 110, a lock toggle row, with both rows
 * sharing mListener. The auto-off row navigates to the auto-off page. The toggle flips
 * Config.lockOption, sends it through SwxServBinder and records it in sentLockOption.
 * onViewCreated seeds that record from Config, and onDestroyView compares against it, so a value
 * this page already sent is not sent again.
 */
package com.galmetia.smartwheel.ui.settings

import android.os.Bundle
import android.view.View

import androidx.annotation.StringRes
import androidx.navigation.Navigation

import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.data.entities.GeneralSettingItem
import com.galmetia.smartwheel.data.entities.RightIndicator
import com.galmetia.smartwheel.data.entities.SettingItem
import com.galmetia.smartwheel.data.entities.SettingTitle
import com.galmetia.smartwheel.data.entities.TitleBarInfo
import com.galmetia.smartwheel.data.enums.AutoLock
import com.galmetia.smartwheel.data.enums.LockOption
import com.galmetia.smartwheel.helper.AnalyticManager
import com.galmetia.smartwheel.helper.navigateSafe
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.service.SwxServBinder
import com.galmetia.smartwheel.ui.control.TitleBar
import com.galmetia.smartwheel.ui.theme.AppTheme

class PowerOptionPage : BaseSettingPage() {

    /**
     * Each constant's name doubles as the SettingItem id that the listener's when matches on, and
     * resId supplies the row title.
     */
    enum class Options(@StringRes val resId: Int) {
        POWER_AUTO_OFF(R.string.settings_auto_off),
        LOCK_AFTER_OFF(R.string.settings_lock_after_power_off)
    }

    /**
     * Last lock option this page sent or found on creation; it stays null until onViewCreated
     * runs.
     */
    private var sentLockOption: LockOption? = null

    private val mListener = object : SettingsAdapter.OnItemListener {
        override fun onItemClicked(view: View, item: SettingItem, position: Int) {
            // Any exception from navigation or the device call is logged and swallowed. If
            // doLockerDisable throws, Config.lockOption, sentLockOption and the row all keep their
            // old values.
            try {

                when (item.id) {
                    Options.POWER_AUTO_OFF.name -> {
                        val controller = Navigation.findNavController(view)
                        controller.navigateSafe(PowerOptionPageDirections.actionPowerOptionToAutoOff())
                    }

                    Options.LOCK_AFTER_OFF.name -> {
                        // The sync flag is set before the device call, so it stays set even if the
                        // call below throws.
                        Config.userSettingsSyncNeeded = true
                        // Toggle the lock option and push the new state to the device
                        Config.lockOption = if (Config.isLockEnable) {
                            SwxServBinder.doLockerDisable(LockOption.DISABLE.disable)
                            LockOption.DISABLE
                        } else {
                            SwxServBinder.doLockerDisable(LockOption.ENABLE.disable)
                            LockOption.ENABLE
                        }
                        // Recording the value just sent keeps onDestroyView from sending the same
                        // state a second time.
                        sentLockOption = Config.lockOption
                        // The indicator reads Config.isLockEnable after the new option is stored,
                        // and the whole list is redrawn rather than one position.
                        item.rightIndicator = RightIndicator.ToggleButton(Config.isLockEnable)
                        settingAdapter?.notifyDataSetChanged()
                        AnalyticManager.logLockOptionChange()
                    }
                }

            } catch (e: Exception) {
                L.e(TAG, "onItemClicked: $e, ${Utils.getStackTrace(e)}")
            }
        }
    }

    companion object {
        private const val TAG = "PowerOptionPage"
    }

    override fun layoutResId(): Int = R.layout.page_settings

    override fun setupTitleBar(): TitleBarInfo? {
        return TitleBarInfo(
            R.string.setting_power_off_option_title,
            AppTheme.LIGHT,
            TitleBar.HomeButton.BACK,
            false
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // When the view is torn down, the stored lock option is sent to the device and logged only
        // if it differs from the last state this page sent.
        if (Config.lockOption != sentLockOption) {
            SwxServBinder.doLockerDisable(Config.lockOption.disable)
            AnalyticManager.logLockOptionChange()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Taking the baseline here means that leaving the page without touching the toggle sends
        // nothing in onDestroyView.
        sentLockOption = Config.lockOption
    }

    override fun onHomeClicked(v: View) {
        val controller = Navigation.findNavController(v)
        controller.navigateUp()
    }

    override fun initSettings(): MutableList<SettingItem> {

        // With AutoLock.NEVER the row shows the never string. Any other mode formats the period
        // string with autoLockMode.minute; a mode whose minute is 5, for example, passes 5 into
        // the text.
        val autoLockTitle =
            if (Config.autoLockMode == AutoLock.NEVER) getString(R.string.settings_auto_lock_never)
            else getString(R.string.settings_auto_lock_period, Config.autoLockMode.minute)

        return mutableListOf<SettingItem>().apply {

            // The auto-off row is always present and shows the current auto-lock period beside its
            // arrow.
            add(
                GeneralSettingItem.Builder().id(Options.POWER_AUTO_OFF.name).title(
                    SettingTitle.ContextOnly(
                        getString(
                            Options.POWER_AUTO_OFF.resId
                        )
                    )
                ).rightIndicator(RightIndicator.Arrow(autoLockTitle)).itemListener(mListener)
                    .build()
            )

            // The lock option is only offered on newer firmware
            if (Config.fwVersionNumber > 110) {
                add(
                    GeneralSettingItem.Builder().id(Options.LOCK_AFTER_OFF.name).title(
                        SettingTitle.ContextOnly(
                            getString(
                                Options.LOCK_AFTER_OFF.resId
                            )
                        )
                    ).rightIndicator(RightIndicator.ToggleButton(Config.isLockEnable))
                        .itemListener(mListener).build()
                )
            }

        }
    }

}
