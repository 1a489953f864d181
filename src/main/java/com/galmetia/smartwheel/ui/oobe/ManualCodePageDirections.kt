/*
 * Builds the navigation request from the manual-code screen to the pairing-loading destination,
 * packing its two values into a Bundle under the keys "uuid" and "method".
 */
package com.galmetia.smartwheel.ui.oobe

import android.os.Bundle
import androidx.navigation.NavDirections
import com.galmetia.smartwheel.R

class ManualCodePageDirections private constructor() {
  /**
   * The class is private, so callers get it only as a `NavDirections` from the companion factory
   * below.
   */
  private data class ActionManualCodeToPairingLoading(
    val uuid: String?,
    val method: String
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_manualCode_to_pairingLoading

    override fun getArguments(): Bundle {
      val result = Bundle()
      // A null uuid is still written under the key, as a null String.
      result.putString("uuid", this.uuid)
      result.putString("method", this.method)
      return result
    }
  }

  companion object {
    fun actionManualCodeToPairingLoading(uuid: String?, method: String): NavDirections =
        ActionManualCodeToPairingLoading(uuid, method)
  }
}
