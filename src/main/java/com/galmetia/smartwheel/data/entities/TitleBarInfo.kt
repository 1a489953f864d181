/*
 * Holds what a title bar is built from. A titleRes of 0 is the default, and appTheme defaults to
 * ThemeManager.theme, which is read each time an instance is made without one.
 */
package com.galmetia.smartwheel.data.entities

import androidx.annotation.StringRes
import com.galmetia.smartwheel.ui.control.TitleBar
import com.galmetia.smartwheel.ui.theme.AppTheme
import com.galmetia.smartwheel.ui.theme.ThemeManager

data class TitleBarInfo(
  @StringRes val titleRes: Int = 0,
  val appTheme: AppTheme = ThemeManager.theme,
  val homeButton: TitleBar.HomeButton = TitleBar.HomeButton.BACK,
  val dividerVisible: Boolean = true,
  val enableChangeTheme: Boolean = false,
)
