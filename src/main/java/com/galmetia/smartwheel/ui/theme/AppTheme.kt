package com.galmetia.smartwheel.ui.theme

import androidx.annotation.DrawableRes
import com.galmetia.smartwheel.R

/**
 * Colours of pages and the title bar per theme. homeButtons holds the title bar's home icon per
 * TitleBar.HomeButton index: NONE (no icon), BACK, CANCEL.
 */
enum class AppTheme(
    val viewGroupTheme: ThemeManager.ViewGroupTheme,
    val textViewTheme: ThemeManager.TextViewTheme,
    @DrawableRes val homeButtons: IntArray
) {
    LIGHT(
        ThemeManager.ViewGroupTheme(R.color.white),
        ThemeManager.TextViewTheme(R.color.light_black),
        intArrayOf(0, R.drawable.icon_button_back, R.drawable.icon_button_cancel_s)
    ),
    DARK(
        ThemeManager.ViewGroupTheme(android.R.color.black),
        ThemeManager.TextViewTheme(R.color.white),
        intArrayOf(0, R.drawable.icon_button_back_white, R.drawable.icon_button_cancel_s_white)
    )
}
