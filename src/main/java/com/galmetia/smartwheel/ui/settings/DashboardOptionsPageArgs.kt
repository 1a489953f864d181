/*
 * Carries the single dashboardScreen string that DashboardOptionsPage needs and converts it to and
 * from a Bundle under the key "dashboardScreen". toBundle writes the value. fromBundle reads it
 * back and throws IllegalArgumentException when the key is absent or holds null, since the
 * argument has no default value.
 */
package com.galmetia.smartwheel.ui.settings

import android.os.Bundle
import androidx.navigation.NavArgs

data class DashboardOptionsPageArgs(
    val dashboardScreen: String
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("dashboardScreen", this.dashboardScreen)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): DashboardOptionsPageArgs {
            // Set before reading, so the bundle unparcels its contents with this class's loader.
            bundle.classLoader = DashboardOptionsPageArgs::class.java.classLoader
            val __dashboardScreen : String?
            if (bundle.containsKey("dashboardScreen")) {
                __dashboardScreen = bundle.getString("dashboardScreen")
                if (__dashboardScreen == null) {
                    throw IllegalArgumentException("Argument \"dashboardScreen\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"dashboardScreen\" is missing and does not have an android:defaultValue")
            }
            return DashboardOptionsPageArgs(__dashboardScreen)
        }
    }
}
