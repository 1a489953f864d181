package com.galmetia.smartwheel.data.enums

import androidx.annotation.StringRes
import com.galmetia.smartwheel.R

/**
 * region is the 1-based number stored in the user settings and shown on the dashboard page; the
 * first five follow the rows of the region page (US, TW, EU, JP, OTHER). limit is the speed limit
 * sent to the wheel.
 */
enum class UsingRegion(
    val region: Int,
    val limit: SpeedLimit,
    @StringRes val nameId: Int,
    @StringRes val localeId: Int,
    @StringRes val messageId: Int,
    @StringRes val titleId: Int
) {
    US(1, SpeedLimit.SPEED_30KPH, R.string.using_region_us, R.string.using_region_locale_us,
        R.string.using_region_message_30kph, R.string.using_region_update_dialog_title),
    TW(2, SpeedLimit.SPEED_25KPH, R.string.using_region_tw, R.string.using_region_locale_tw,
        R.string.using_region_message_25kph, R.string.using_region_update_dialog_title),
    EU(3, SpeedLimit.SPEED_25KPH, R.string.using_region_eu, R.string.using_region_locale_eu,
        R.string.using_region_message_25kph, R.string.using_region_update_dialog_title),
    JP(4, SpeedLimit.SPEED_24KPH, R.string.using_region_jp, R.string.using_region_locale_jp,
        R.string.using_region_message_24kph, R.string.using_region_update_dialog_title),
    OTHER(5, SpeedLimit.SPEED_30KPH, R.string.using_region_other, R.string.using_region_locale_other,
        R.string.using_region_message_30kph, R.string.using_region_update_dialog_title),
    DE(6, SpeedLimit.SPEED_25KPH, R.string.using_region_de, R.string.using_region_locale_de,
        R.string.using_region_message_25kph, R.string.using_region_update_dialog_title),
    FR(7, SpeedLimit.SPEED_25KPH, R.string.using_region_fr, R.string.using_region_locale_fr,
        R.string.using_region_message_25kph, R.string.using_region_update_dialog_title);

    companion object {
        @JvmStatic
        fun fromRegion(region: Int): UsingRegion {
            // An unknown number falls back to US, the default of Config.usingRegion.
            return values().find { it.region == region } ?: US
        }
    }
}
