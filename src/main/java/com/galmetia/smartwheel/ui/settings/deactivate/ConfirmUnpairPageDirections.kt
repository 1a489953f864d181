/*
 * Builds navigation directions for the two exits from the confirm-unpair page: back to root, or on
 * to the unpair-success page. Each carries only an action id and no arguments.
 */
package com.galmetia.smartwheel.ui.settings.deactivate

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.galmetia.smartwheel.R

class ConfirmUnpairPageDirections private constructor() {
  companion object {
    fun actionConfirmUnpairToRoot(): NavDirections = ActionOnlyNavDirections(R.id.action_confirmUnpair_to_root)

    fun actionConfirmUnpairToUnpairSuccess(): NavDirections = ActionOnlyNavDirections(R.id.action_confirmUnpair_to_unpairSuccess)
  }
}
