/*
 * Pairs two motor volume settings with a display string resource and the parameter string sent for
 * each.
 */
package com.galmetia.smartwheel.data.enums

import androidx.annotation.StringRes
import com.galmetia.smartwheel.R

/**
 * 音量設定
 */
enum class MotorVolume(@StringRes val resId: Int, val paramValue: String) {
    PWM_10K(R.string.settings_wheel_info_motor_volume_mechanical, "more_range"),
    PWM_12K(R.string.settings_wheel_info_motor_volume_mute, "less_noise") // 靜音
}
