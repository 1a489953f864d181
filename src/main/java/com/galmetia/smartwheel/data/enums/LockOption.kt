/*
 * Describes two lock options, each bundling a numeric flag, a parameter string and string
 * resources for title, hint, settings label and tips.
 */
package com.galmetia.smartwheel.data.enums

import android.util.Log
import androidx.annotation.StringRes
import com.galmetia.smartwheel.R

/**
 * The disable flag is 1 for DISABLE and 0 for ENABLE, so it is nonzero only for DISABLE.
 */
enum class LockOption(val disable: Int, val paramValue: String, @StringRes val title: Int, @StringRes val description: Int, @StringRes val optionOnSetting: Int, @StringRes val tips: Int) {
    DISABLE(1, "disable", R.string.lock_option_disable, R.string.lock_option_disable_hint, R.string.settings_lock_option_disable, R.string.sleep_awake_tips),
    ENABLE(0, "enable", R.string.lock_option_enable, R.string.lock_option_enable_hint, R.string.settings_lock_option_enable, R.string.lock_unlock_tips);

    companion object {
        private const val TAG = "LockOption"

        @JvmStatic
        fun fromString(value: String): LockOption {
            return try {
                LockOption.valueOf(value)
            } catch (ex: IllegalArgumentException) {
                Log.d(TAG, "INVALID LockOption value: $value | $ex")
                DISABLE
            }
        }
    }
}
