/*
 * Bundles every per-theme visual asset for light and dark modes: drawable and color resource ids,
 * a raw background color, and two Lottie animation file names. Choosing a theme means choosing one
 * constant and reading its fields, instead of picking individual resources. Each constant must
 * supply all eighteen values, because none of the parameters has a default.
 */
package com.galmetia.smartwheel.data.enums

import android.graphics.Color
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.galmetia.smartwheel.R

/**
 * backgroundColor holds a packed ARGB value from android.graphics.Color, not a resource id like
 * the other color fields, so it is used directly rather than resolved through resources; the two
 * Lottie fields are file name strings.
 */
enum class ThemeModeRes(
    @DrawableRes val logo: Int,
    @DrawableRes val charger: Int,
    @DrawableRes val charger_error: Int,
    @DrawableRes val missingBt: Int,
    @DrawableRes val protectModeIcon: Int,
    @DrawableRes val protectModeHint: Int,
    @DrawableRes val protectModeClose: Int,
    @DrawableRes val protectModeBackground: Int,
    @ColorRes val textColorBattery: Int,
    @ColorRes val textColorTips: Int,
    @ColorRes val textColorWarningView: Int,
    @ColorRes val textColorGeneral: Int,
    @ColorRes val textColorDashboardType: Int,
    @ColorRes val textColorDashboardValue: Int,
    @ColorRes val colorDashboardDivider: Int,
    val backgroundColor: Int,
    val lottieBatteryBar: String,
    val lottieBtScanning: String,

) {
    /**
     * LIGHT pairs the dark logo image with a white background and uses the gray protect hint icon.
     */
    LIGHT(
        logo = R.drawable.image_eeyo_logo_dark,
        charger = R.drawable.indicator_charger,
        charger_error = R.drawable.indicator_charger_error,
        missingBt = R.drawable.bt_missing,
        protectModeIcon = R.drawable.icon_indicator_protect_bk,
        protectModeHint = R.drawable.icon_indicator_protect_gray,
        protectModeClose = R.drawable.icon_button_cancel_s,
        protectModeBackground = R.drawable.warning_view_background,

        textColorBattery = R.color.hint_grey_text,
        textColorTips = R.color.light_grey,
        textColorWarningView = R.color.light_black,
        textColorGeneral = R.color.general_text_gray,
        textColorDashboardValue = R.color.light_black,
        textColorDashboardType = R.color.hint_grey_text,
        colorDashboardDivider = R.color.light_grey,
        backgroundColor = Color.WHITE,

        lottieBatteryBar = "battery_bar.json",
        lottieBtScanning = "bluetooth_calling.json",
    ),
    /**
     * DARK uses white variants of most drawables and white text; the protect icon and hint share
     * one drawable, and the dashboard type label is purple.
     */
    DARK(
        logo = R.drawable.image_eeyo_logo_light,
        charger = R.drawable.indicator_charger_white,
        charger_error = R.drawable.indicator_charger_error_white,
        missingBt = R.drawable.bt_missing_white,
        protectModeIcon = R.drawable.icon_indicator_protect_white,
        protectModeHint = R.drawable.icon_indicator_protect_white,
        protectModeClose = R.drawable.icon_button_cancel_s_white,
        protectModeBackground = R.drawable.warning_view_background_dark,

        // UI label textcolor
        textColorBattery = R.color.white,
        textColorTips = R.color.white,
        textColorGeneral = R.color.white,
        textColorWarningView = R.color.white,

        textColorDashboardValue = R.color.white,
        textColorDashboardType = R.color.purple_text,
        colorDashboardDivider = R.color.dark_grey_title,

        backgroundColor = Color.BLACK,
        lottieBatteryBar = "battery_bar_dark_mode.json",
        lottieBtScanning = "bluetooth_calling_dark_mode.json",
    );
}
