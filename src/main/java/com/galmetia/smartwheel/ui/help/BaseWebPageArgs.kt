/*
 * Carries the web page's title and url through a Bundle under the keys "title" and "url".
 * fromBundle requires both keys: title may hold null, but a null url is rejected with
 * IllegalArgumentException.
 */
package com.galmetia.smartwheel.ui.help

import android.os.Bundle
import androidx.navigation.NavArgs

data class BaseWebPageArgs(
  val title: String?,
  val url: String
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("title", this.title)
    result.putString("url", this.url)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): BaseWebPageArgs {
      // The bundle's class loader is set before reading so its values unparcel with this app's
      // classes.
      bundle.setClassLoader(BaseWebPageArgs::class.java.classLoader)
      val __title : String?
      if (bundle.containsKey("title")) {
        __title = bundle.getString("title")
      } else {
        throw IllegalArgumentException("Required argument \"title\" is missing and does not have an android:defaultValue")
      }
      val __url : String?
      if (bundle.containsKey("url")) {
        __url = bundle.getString("url")
        if (__url == null) {
          throw IllegalArgumentException("Argument \"url\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"url\" is missing and does not have an android:defaultValue")
      }
      return BaseWebPageArgs(__title, __url)
    }
  }
}
