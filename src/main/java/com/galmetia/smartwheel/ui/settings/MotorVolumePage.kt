/*
 * Shows the two motor volume choices, PWM_10K and PWM_12K, as a selectable list and stores the
 * tapped choice in Config.motorVolume. Taps only update Config and the selection marks; the wheel
 * is told about the choice from onDestroyView, when the page's view is torn down. The value sent
 * is the enum ordinal, so reordering MotorVolume changes what the wheel receives.
 */
package com.galmetia.smartwheel.ui.settings

import android.os.Bundle
import android.view.View
import androidx.navigation.findNavController
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.data.entities.GeneralSettingItem
import com.galmetia.smartwheel.data.entities.RightIndicator
import com.galmetia.smartwheel.data.entities.SettingItem
import com.galmetia.smartwheel.data.entities.SettingTitle
import com.galmetia.smartwheel.data.entities.TitleBarInfo
import com.galmetia.smartwheel.data.enums.MotorVolume
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.service.SwxServBinder
import com.galmetia.smartwheel.ui.control.TitleBar
import com.galmetia.smartwheel.ui.theme.AppTheme

class MotorVolumePage : BaseSettingPage() {

    private val mListener = object : SettingsAdapter.OnItemListener {
        override fun onItemClicked(view: View, item: SettingItem, position: Int) {
            try {
                // item.id is the enum name set in initSettings; an unknown id throws, and the
                // catch below logs it with Config left unchanged.
                Config.motorVolume = MotorVolume.valueOf(item.id).apply {
                    L.d(TAG, "$TAG > motorVolume: ${this.ordinal}")
                }
                with(settingAdapter) {
                    this?.let {
                        // Unmarks every row, marks the tapped one and redraws the whole list, so
                        // only one row shows as selected.
                        for (i in 0 until it.itemCount) {
                            it.getItem(i)?.rightIndicator = RightIndicator.Selection(false)
                        }
                        item.rightIndicator = RightIndicator.Selection(true)
                        it.notifyDataSetChanged()
                    }
                }

            } catch (e: Exception) {
                L.e(TAG, "onItemClicked: $e, ${Utils.getStackTrace(e)}")
            }
        }
    }

    override fun initSettings(): List<SettingItem> {
        return arrayListOf(
            GeneralSettingItem.Builder()
                .id(MotorVolume.PWM_10K.name)
                .title(SettingTitle.ContextOnly(getString(MotorVolume.PWM_10K.resId)))
                .rightIndicator(RightIndicator.Selection(Config.motorVolume == MotorVolume.PWM_10K))
                .itemListener(mListener)
                .build(),
            GeneralSettingItem.Builder()
                .id(MotorVolume.PWM_12K.name)
                .title(SettingTitle.ContextOnly(getString(MotorVolume.PWM_12K.resId)))
                .rightIndicator(RightIndicator.Selection(Config.motorVolume == MotorVolume.PWM_12K))
                .itemListener(mListener)
                .build(),
        )
    }

    override fun layoutResId(): Int = R.layout.page_settings

    override fun onDestroyView() {
        super.onDestroyView()
        // Send the selected motor volume to the wheel as its PWM frequency
        SwxServBinder.doSetPwmFrequency(Config.motorVolume.ordinal)
    }

    override fun onHomeClicked(v: View) {
        v.findNavController().navigateUp()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun setupTitleBar(): TitleBarInfo? {
        return TitleBarInfo(
            R.string.settings_wheel_info_motor_volume_title,
            AppTheme.LIGHT,
            TitleBar.HomeButton.BACK,
            false
        )
    }
}
