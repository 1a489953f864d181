/*
 * Defines the navigation actions that leave the settings page, with one factory function per
 * destination in the companion object. Most factories return an ActionOnlyNavDirections that
 * carries only an action id. The measure unit action uses a private data class that also puts a
 * buttonState integer into its argument Bundle.
 */
package com.galmetia.smartwheel.ui.settings

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galmetia.smartwheel.R

/**
 * The private constructor means only the companion's factory functions are used, never instances
 * of this class.
 */
class SettingsPageDirections private constructor() {
  /**
   * As a data class, two instances are equal when their buttonState values match. The value
   * defaults to 0.
   */
  private data class ActionSettingsToMeasureUnit(
    val buttonState: Int = 0
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_settings_to_measureUnit

    /**
     * Creates a new Bundle on each call. The "buttonState" key has to match the name the
     * destination reads.
     */
    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putInt("buttonState", this.buttonState)
      return result
    }
  }

  companion object {
    fun actionSettingsToAppSettings(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settings_to_appSettings)

    fun actionSettingsToBleDevice(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settings_to_bleDevice)

    fun actionSettingsToDarkMode(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settings_to_darkMode)

    fun actionSettingsToDebug(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settings_to_debug)

    fun actionSettingsToDisplaySetting(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settings_to_displaySetting)

    fun actionSettingsToHelp(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settings_to_help)

    /**
     * SettingsPage calls this without an argument, so buttonState is 0 there.
     */
    fun actionSettingsToMeasureUnit(buttonState: Int = 0): NavDirections =
        ActionSettingsToMeasureUnit(buttonState)

    fun actionSettingsToPowerOption(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settings_to_powerOption)

    fun actionSettingsToRoot(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settings_to_root)

    fun actionSettingsToUsingRegion(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settings_to_usingRegion)

    fun actionSettingsToWheelInfo(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settings_to_wheelInfo)
  }
}
