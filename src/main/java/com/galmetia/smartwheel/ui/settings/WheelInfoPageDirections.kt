/*
 * Supplies the NavDirections for the four actions that leave the wheel info screen. Three carry no
 * arguments, and the release-note action carries a single boolean flag.
 */
package com.galmetia.smartwheel.ui.settings

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galmetia.smartwheel.R

/**
 * The private constructor leaves the companion factories as the only way in.
 */
class WheelInfoPageDirections private constructor() {
  private data class ActionWheelInfoToFotaReleaseNote(
    val forceUpdate: Boolean
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_wheelInfo_to_fotaReleaseNote

    override fun getArguments(): Bundle {
      val result = Bundle()
      // Stored under the key forceUpdate, and the destination must read it by that same name.
      result.putBoolean("forceUpdate", this.forceUpdate)
      return result
    }
  }

  companion object {
    fun actionWheelInfoToRoot(): NavDirections =
        ActionOnlyNavDirections(R.id.action_wheelInfo_to_root)

    fun actionWheelInfoToConfirmUnpair(): NavDirections =
        ActionOnlyNavDirections(R.id.action_wheelInfo_to_confirmUnpair)

    fun actionWheelInfoToFotaReleaseNote(forceUpdate: Boolean): NavDirections =
        ActionWheelInfoToFotaReleaseNote(forceUpdate)

    fun actionWheelInfoToMotorVolume(): NavDirections =
        ActionOnlyNavDirections(R.id.action_wheelInfo_to_motorVolume)
  }
}
