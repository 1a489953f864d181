/*
 * Supplies action_eula_to_root as argument-free NavDirections; the private constructor leaves only
 * the companion function usable.
 */
package com.galmetia.smartwheel.ui.help

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galmetia.smartwheel.R

class EulaPageDirections private constructor() {
  companion object {
    fun actionEulaToRoot(): NavDirections = ActionOnlyNavDirections(R.id.action_eula_to_root)
  }
}
