/*
 * Holds only compile-time string constants, grouped into nested objects by role: event names,
 * parameter keys, screen names, and sets of values for pairing results, riding modes, warnings,
 * motor settings and generic results. There is no state and no behaviour. Every value is lower
 * snake_case. Values are not unique across groups ("pairing" and "success" each occur twice), so
 * which group a constant comes from matters.
 */
package com.galmetia.smartwheel.helper

object EeyoFirebase {

    /**
     * Event names. Changing a value here changes the string every caller receives, while renaming
     * the Kotlin constant does not.
     */
    object Event {
        const val DAILY_RIDING_INFO = "daily_riding_info"
        const val DARK_THEME_CHANGE = "dark_theme_change"
        const val DASHBOARD_INFO_SET = "dashboard_information_set"
        const val DASHBOARD_RESET_DATA = "dashboard_reset_data"
        const val DATA_COLLECTION_AGREE = "data_collection_agree"
        const val DEACTIVATE = "deactivate"
        const val FIRMWARE_INFO = "firmware_info"
        const val FOTA_COMPLETE = "fota_complete"
        const val FOTA_FAIL = "fota_fail"
        const val LAST_RIDING = "last_riding"
        const val LOCK = "lock"
        const val LOCK_OPTION_CHANGE = "lock_option_change"
        const val MODE_SWITCH = "mode_switch"
        const val PAIRING = "pairing"
        const val RIDING = "riding"
        const val RIDING_WARNING = "riding_warning"
        const val UPDATE_DATA_COLLECTION_PERSONALIZATION = "update_data_collection_personalization"
        const val UPDATE_DATA_COLLECTION_RIDING_DATA = "update_data_collection_riding_data"
        const val USER_SETTING = "user_setting"
        const val USING_REGION_CHANGE = "using_region_change"
    }

    /**
     * Keys for values attached to an event. The DASHBOARD_INFORMATION_* keys and PRIMARY with the
     * SUB_INFO_* keys differ only by prefix, and both forms exist as separate keys.
     */
    object Param {
        const val AGREE = "agree"
        const val AUTO_LOCK = "auto_lock"
        const val BATTERY = "battery"
        const val BATTERY_CONSUMPTION = "battery_consumption"
        const val CALORIES = "calories"
        const val DARK_THEME = "dark_theme"
        const val DASHBOARD_INFORMATION_PRIMARY = "dashboard_information_primary"
        const val DASHBOARD_INFORMATION_SUB_INFO_ONE = "dashboard_information_sub_info_one"
        const val DASHBOARD_INFORMATION_SUB_INFO_TWO = "dashboard_information_sub_info_two"
        const val DISTANCE = "distance"
        const val DURATION = "duration"
        const val ENABLE_LOCK = "enable_lock"
        const val FROM = "from"
        const val TO = "to"
        const val LOCK_OPTION = "lock_option"
        const val MEASURE_UNIT = "measure_unit"
        const val MODE = "mode"
        const val MOTOR_VOLUME = "motor_volume"
        const val PERSONALIZATION = "personalization"
        const val PRIMARY = "primary"
        const val RESULT = "result"
        const val REASON = "reason"
        const val RIDING_DATA = "riding_data"
        const val SETTING = "setting"
        const val SUB_INFO_ONE = "sub_info_one"
        const val SUB_INFO_TWO = "sub_info_two"
        const val THEME = "theme"
        const val TYPE = "type"
        const val USING_REGION = "using_region"
        const val VERSION = "version"
        const val WHEEL_NAME = "wheel_name"
        const val WHEN = "when"
    }

    /**
     * Screen names. PAIRING has the same value as Event.PAIRING, so the two can't be told apart by
     * string alone.
     */
    object Screen {
        const val DATA_COLLECTION = "data_collection"
        const val PAIRING = "pairing"
        const val PAIRING_TUTORIAL = "pairing_tutorial"
        const val PAIRING_QRCODE = "pairing_qrcode"
        const val PAIRING_UUID = "pairing_uuid"
        const val MEASURE = "measure"
        const val HEIGHT = "height"
        const val WEIGHT = "weight"
        const val EULA = "eula"
    }

    object LoginMethod {
        const val EMAIL = "email"
    }

    /**
     * Outcomes of a pairing attempt: one success, one cancel and four values prefixed failure_.
     */
    object PairingResult {
        const val CANCEL = "cancel"
        const val SUCCESS = "success"
        const val FAILURE_ALREADY_PAIRED = "failure_already_paired"
        const val FAILURE_NOT_NEARBY = "failure_not_nearby"
        const val FAILURE_UNABLE_PAIR = "failure_unable_pair"
        const val FAILURE_GENERAL = "failure_general"
    }

    /**
     * Riding mode values. NONE is one of the four values, not an absent one.
     */
    object RidingMode {
        const val COMMUTE = "commute"
        const val ECO = "eco"
        const val NONE = "none"
        const val SPORT = "sport"
    }

    /**
     * Warning values. OVER_HEAT maps to "overheat" with no underscore, unlike its constant name.
     */
    object RidingWarning {
        const val HIBERNATION = "hibernation"
        const val HIGH_SPEED_PROTECT = "high_speed_protect"
        const val LOW_BATTERY = "low_battery"
        const val OVER_HEAT = "overheat"
    }

    object MotorSetting {
        const val LESS_NOISE = "less_noise"
        const val MORE_RANGE = "more_range"
    }

    /**
     * Generic result values. TRUE, FALSE, ENABLE and DISABLE are all strings, not booleans, so
     * they travel as text.
     */
    object Result {
        const val DISABLE = "disable"
        const val ENABLE = "enable"
        const val FAILURE = "failure"
        const val FALSE = "false"
        const val SUCCESS = "success"
        const val TRUE = "true"
    }
}
