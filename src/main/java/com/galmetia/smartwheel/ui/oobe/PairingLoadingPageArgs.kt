/*
 * Holds the two navigation arguments of the pairing loading destination, uuid and method, and
 * moves them into and out of a Bundle under the same keys. fromBundle needs both keys to be
 * present, and only uuid may hold null.
 */
package com.galmetia.smartwheel.ui.oobe

import android.os.Bundle
import androidx.navigation.NavArgs

data class PairingLoadingPageArgs(
    val uuid: String?,
    val method: String
) : NavArgs {

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): PairingLoadingPageArgs {

            bundle.classLoader = PairingLoadingPageArgs::class.java.classLoader
            return with(bundle) {
                // Presence of a key is checked apart from its value, so a uuid key that maps to
                // null is accepted but a missing key throws; method must be both present and
                // non-null.
                if (containsKey("uuid")) {
                    PairingLoadingPageArgs(
                        getString("uuid"),
                        if (containsKey("method")) {
                            getString("method")
                                ?: throw IllegalArgumentException("Argument \"method\" is marked as non-null but was passed a null value.")
                        } else throw IllegalArgumentException("Required argument \"method\" is missing and does not have an android:defaultValue")
                    )
                } else throw IllegalArgumentException("Required argument \"uuid\" is missing and does not have an android:defaultValue")
            }
        } // fromBundle
    }

    fun toBundle(): Bundle {
        val result = Bundle()
        // These are the keys fromBundle reads, so fromBundle(toBundle()) gives back an equal
        // object.
        result.putString("uuid", this.uuid)
        result.putString("method", this.method)
        return result
    }

}
