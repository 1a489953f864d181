/*
 * Holds the page's single required nav argument and converts it to and from a Bundle under the key
 * buttonState. fromBundle throws IllegalArgumentException when that key is absent, since no
 * default exists; toBundle writes the same key, so the two round-trip.
 */
package com.galmetia.smartwheel.ui.settings

import android.os.Bundle
import androidx.navigation.NavArgs

data class MeasureUnitPageArgs(
    val buttonState: Int
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putInt("buttonState", this.buttonState)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): MeasureUnitPageArgs {
            bundle.classLoader = MeasureUnitPageArgs::class.java.classLoader
            val __buttonState : Int
            if (bundle.containsKey("buttonState")) {
                __buttonState = bundle.getInt("buttonState")
            } else {
                throw IllegalArgumentException("Required argument \"buttonState\" is missing and does not have an android:defaultValue")
            }
            return MeasureUnitPageArgs(__buttonState)
        }
    }
}
