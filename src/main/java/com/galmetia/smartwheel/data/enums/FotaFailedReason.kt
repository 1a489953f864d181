/*
 * Maps each update failure reason to the string resource shown for it.
 */
package com.galmetia.smartwheel.data.enums

import androidx.annotation.StringRes
import com.galmetia.smartwheel.R

enum class FotaFailedReason(@StringRes val resId: Int) {
    /**
     * NONE carries -1 instead of a resource id, so it cannot be resolved as a string.
     */
    NONE(-1),
    NO_RESPONSE(R.string.update_dialog_error_msg_no_response),
    NO_CONNECTION(R.string.update_dialog_error_msg),
    LOW_BATTERY(R.string.update_dialog_error_msg_lowbattery),
    CHARGING(R.string.update_dialog_error_msg_dont_plugin_charge)
}
