/*
 * Provides the single navigation direction from the unpair-success page to the main screen, an
 * action id with no arguments.
 */
package com.galmetia.smartwheel.ui.settings.deactivate

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.galmetia.smartwheel.R

class UnpairSuccessPageDirections private constructor() {
  companion object {
    fun actionUnpairSuccessToMain(): NavDirections = ActionOnlyNavDirections(R.id.action_unpairSuccess_to_main)
  }
}
