/*
 * Builds navigation directions out of the QR scan page: one without arguments to manual code
 * entry, and one to pairing loading that carries uuid and method in a Bundle.
 */
package com.galmetia.smartwheel.ui.oobe

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galmetia.smartwheel.R

class ScanQRCodePageDirections private constructor() {
    private data class ActionScanQRCodeToPairingLoading(val uuid: String?, val method: String) : NavDirections {
        override fun getActionId(): Int = R.id.action_scanQRCode_to_pairingLoading

        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putString("uuid", this.uuid)
            // Writes the same keys that PairingLoadingPageArgs.fromBundle requires; uuid is put
            // even when it is null, because a missing key would throw there.
            result.putString("method", this.method)
            return result
        }
    }

    companion object {
        fun actionScanQRCodeToManualCode(): NavDirections = ActionOnlyNavDirections(R.id.action_scanQRCode_to_manualCode)

        fun actionScanQRCodeToPairingLoading(uuid: String?, method: String): NavDirections =
            ActionScanQRCodeToPairingLoading(
                uuid,
                method
            )
    }
}
