/*
 * Builds argument-free navigation actions from the pairing intro screen, one leading to QR code
 * scanning and one back to the root destination.
 */
package com.galmetia.smartwheel.ui.oobe

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.galmetia.smartwheel.R

class PairingIntroPageDirections private constructor() {
    companion object {
        fun actionPairingIntroToScanQRCode(): NavDirections =
            ActionOnlyNavDirections(R.id.action_pairingIntro_to_scanQRCode)

        fun actionPairingIntroToRoot(): NavDirections =
            ActionOnlyNavDirections(R.id.action_pairingIntro_to_root)
    }
}
