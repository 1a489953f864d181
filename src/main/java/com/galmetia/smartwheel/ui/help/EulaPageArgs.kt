/*
 * Holds the single required isFromLogin flag for the EULA page and converts it to and from a
 * Bundle under the key "isFromLogin".
 */
package com.galmetia.smartwheel.ui.help

import android.os.Bundle
import androidx.navigation.NavArgs

data class EulaPageArgs(
  val isFromLogin: Boolean
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putBoolean("isFromLogin", this.isFromLogin)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): EulaPageArgs {
      bundle.setClassLoader(EulaPageArgs::class.java.classLoader)
      val __isFromLogin : Boolean
      // There is no default value, so a bundle without the key throws instead of yielding false.
      if (bundle.containsKey("isFromLogin")) {
        __isFromLogin = bundle.getBoolean("isFromLogin")
        } else {
          throw IllegalArgumentException("Required argument \"isFromLogin\" is missing and does not have an android:defaultValue")
        }
        return EulaPageArgs(__isFromLogin)
      }
    }
  }
