/*
 * Carries the setup for one settings page. By default it uses a back-button title bar, the
 * page_settings layout and visible dividers, and titleRes stays null unless set.
 */
package com.galmetia.smartwheel.data.entities

import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.ui.control.TitleBar
import com.galmetia.smartwheel.ui.theme.AppTheme
import com.galmetia.smartwheel.ui.theme.ThemeManager

/**
 * The appTheme default is read from ThemeManager.theme each time an instance is built, so a page
 * keeps that theme even if the theme changes later.
 */
data class SettingPageInfo(
    var titleRes                    : Int? = null,
    var appTheme                    : AppTheme = ThemeManager.theme,
    var titleBarLeftButtonMode      : TitleBar.HomeButton = TitleBar.HomeButton.BACK,
    var pageViewId                  : Int = R.layout.page_settings,
    var adapterType                 : Int = 1,
    val dividerVisible              : Boolean = true,
    val homeListener                : TitleBar.HomeListener? = null
)
