/*
 * Lists the app's dark-mode choices and resolves them to light or dark. The stored choice comes
 * from Config.appDarkMode. AUTO follows the device's night-mode flag. fromString turns a saved
 * name back into a constant.
 */
package com.galmetia.smartwheel.data.enums

import android.content.res.Configuration
import android.util.Log
import androidx.annotation.StringRes
import com.galmetia.smartwheel.App
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config

enum class AppDarkMode(
  val index: Int,
  val option: Int,
  val paramValue: String,
  @StringRes val setting: Int,
) {
  AUTO(
    0,
    0,
    "automatic",
    R.string.settings_dark_mode_auto
  ),
  ON(1, 1, "dark", R.string.settings_dark_mode_on),
  OFF(2, 2, "light", R.string.settings_dark_mode_off);

  /**
   * ON and OFF give fixed results. AUTO goes through isDarkMode, which reads Config rather than
   * this constant. For example, if AUTO is asked while Config holds ON, the result is DARK.
   */
  val themeModeRes: ThemeModeRes
    get() = when (this) {
      ON -> ThemeModeRes.DARK
      OFF -> ThemeModeRes.LIGHT
      else -> if (isDarkMode) ThemeModeRes.DARK else ThemeModeRes.LIGHT
    }

  /**
   * The result depends only on Config.appDarkMode, so every constant returns the same value. A
   * stored AUTO defers to the system flag; otherwise only a stored ON gives true.
   */
  val isDarkMode: Boolean
    get() {
      return if (Config.appDarkMode == AUTO) {
        isSystemDarkModeOn()
      } else {
        Config.appDarkMode == ON
      }
    }

  /**
   * Keeps only the night bits of uiMode, so UI_MODE_NIGHT_NO and an undefined night mode both
   * count as light.
   */
  private fun isSystemDarkModeOn(): Boolean {
    val currentNightMode =
      App.context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK

    L.d(TAG, "isSystemDarkModeOn > currentNightMode: $currentNightMode")
    return currentNightMode == Configuration.UI_MODE_NIGHT_YES
  }

  companion object {
    private const val TAG = "DarkMode"

    /**
     * valueOf matches the constant name exactly and is case-sensitive. "ON" resolves, but the
     * paramValue "dark" is rejected and falls back to AUTO.
     */
    @JvmStatic
    fun fromString(value: String): AppDarkMode {
      return try {
        valueOf(value)
      } catch (e: IllegalArgumentException) {
        Log.d(TAG, "INVALID DarkMode value: $value | $e")
        AUTO
      }
    }
  }
}
