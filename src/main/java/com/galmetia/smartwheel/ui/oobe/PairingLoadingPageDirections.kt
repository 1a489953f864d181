/*
 * Builds argument-free navigation directions out of pairing loading, one to the root and one to
 * OOBE complete; only the companion factories are used, never an instance.
 */
package com.galmetia.smartwheel.ui.oobe

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galmetia.smartwheel.R

class PairingLoadingPageDirections private constructor() {
    companion object {
        fun actionPairingLoadingToRoot(): NavDirections = ActionOnlyNavDirections(R.id.action_pairingLoading_to_root)

        fun actionPairingLoadingToOobeComplete(): NavDirections =
            ActionOnlyNavDirections(R.id.action_pairingLoading_to_oobeComplete)
    }
}
