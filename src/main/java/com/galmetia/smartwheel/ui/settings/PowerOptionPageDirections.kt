/*
 * Supplies the argument-free NavDirections for the action from the power-option page to the
 * auto-off page.
 */
package com.galmetia.smartwheel.ui.settings

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.galmetia.smartwheel.R

class PowerOptionPageDirections private constructor() {
  companion object {
    public fun actionPowerOptionToAutoOff(): NavDirections =
        ActionOnlyNavDirections(R.id.action_powerOption_to_autoOff)
  }
}
