/*
 * Carries the one required argument of the release note screen, forceUpdate, between a navigation
 * Bundle and a typed value.
 */
package com.galmetia.smartwheel.ui.settings.fota

import android.os.Bundle
import androidx.navigation.NavArgs

data class FotaReleaseNotePageArgs(
    val forceUpdate: Boolean
) : NavArgs {
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val result = Bundle()
        // The key must match the one fromBundle reads.
        result.putBoolean("forceUpdate", this.forceUpdate)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): FotaReleaseNotePageArgs {
            // The class loader is set on the bundle before any value is read.
            bundle.classLoader = FotaReleaseNotePageArgs::class.java.classLoader
            val __forceUpdate : Boolean
            // There is no default, so a missing key throws instead of silently becoming false.
            if (bundle.containsKey("forceUpdate")) {
                __forceUpdate = bundle.getBoolean("forceUpdate")
            } else {
                throw IllegalArgumentException("Required argument \"forceUpdate\" is missing and does not have an android:defaultValue")
            }
            return FotaReleaseNotePageArgs(__forceUpdate)
        }
    }
}
