/*
 * Supplies the completion screen's two navigation actions. Each is an `ActionOnlyNavDirections`
 * that carries only the action id and no arguments.
 */
package com.galmetia.smartwheel.ui.oobe

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galmetia.smartwheel.R

class OobeCompletePageDirections private constructor() {
  companion object {
    fun actionOobeCompleteToOobeTutorial(): NavDirections =
        ActionOnlyNavDirections(R.id.action_oobeComplete_to_oobeTutorial)

    fun actionOobeCompleteToRoot(): NavDirections =
        ActionOnlyNavDirections(R.id.action_oobeComplete_to_root)
  }
}
