/*
 * Provides navigation directions from the main screen. Most actions carry no arguments. The
 * release-note action packs a forceUpdate flag into its bundle.
 */
package com.galmetia.smartwheel.ui

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galmetia.smartwheel.R

class MainPageDirections private constructor() {
  /**
   * This class is private, so callers get it only through actionMainToFotaReleaseNote. As a data
   * class, two instances with equal flags compare equal.
   */
  private data class ActionMainToFotaReleaseNote(
    val forceUpdate: Boolean
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_main_to_fotaReleaseNote

    override fun getArguments(): Bundle {
      val result = Bundle()
      // The destination must read the argument under the key "forceUpdate". A new bundle is built
      // on each call.
      result.putBoolean("forceUpdate", this.forceUpdate)
      return result
    }
  }

  companion object {
    fun actionMainToProfile(): NavDirections = ActionOnlyNavDirections(R.id.action_main_to_profile)

    fun actionMainToSettings(): NavDirections = ActionOnlyNavDirections(R.id.action_main_to_settings)

    fun actionMainToPairingIntro(): NavDirections =
        ActionOnlyNavDirections(R.id.action_main_to_pairingIntro)

    fun actionMainToContactUs(): NavDirections = ActionOnlyNavDirections(R.id.action_main_to_contactUs)

    fun actionMainToFotaSuccess(): NavDirections =
        ActionOnlyNavDirections(R.id.action_main_to_fotaSuccess)

    fun actionMainToHelp(): NavDirections = ActionOnlyNavDirections(R.id.action_main_to_help)

    fun actionMainToRoot(): NavDirections = ActionOnlyNavDirections(R.id.action_main_to_root)

    fun actionMainToFotaReleaseNote(forceUpdate: Boolean): NavDirections =
        ActionMainToFotaReleaseNote(forceUpdate)
  }
}
