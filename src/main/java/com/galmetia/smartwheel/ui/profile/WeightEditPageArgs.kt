/*
 * Carries this page's three navigation arguments: a title, a button label and an integer
 * buttonState. toBundle writes them under the keys "title", "buttonText" and "buttonState".
 * fromBundle reads the same keys back and builds the object. The page obtains it through
 * navArgs(), which reads the fragment's argument Bundle.
 */
package com.galmetia.smartwheel.ui.profile

import android.os.Bundle

import androidx.navigation.NavArgs

data class WeightEditPageArgs(
    val title: String,
    val buttonText: String,
    val buttonState: Int
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("title", this.title)
        result.putString("buttonText", this.buttonText)
        result.putInt("buttonState", this.buttonState)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): WeightEditPageArgs {
            // Setting the class loader before any read lets the Bundle unparcel its contents with
            // this app's classes.
            bundle.classLoader = WeightEditPageArgs::class.java.classLoader
            val __title : String
            // A missing key and a key holding null both throw IllegalArgumentException, so a
            // constructed instance always has non-null strings.
            if (bundle.containsKey("title")) {
                val title = bundle.getString("title")
                if (title != null) {
                    __title = title
                } else {
                    throw IllegalArgumentException("Argument \"title\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"title\" is missing and does not have an android:defaultValue")
            }
            val __buttonText : String
            if (bundle.containsKey("buttonText")) {
                val buttonText = bundle.getString("buttonText")
                if (buttonText != null) {
                    __buttonText = buttonText
                } else {
                    throw IllegalArgumentException("Argument \"buttonText\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"buttonText\" is missing and does not have an android:defaultValue")
            }
            val __buttonState : Int
            if (bundle.containsKey("buttonState")) {
                // An Int cannot be null, so only the key's presence is checked. A present key is
                // read as it is, with no range check.
                __buttonState = bundle.getInt("buttonState")
            } else {
                throw IllegalArgumentException("Required argument \"buttonState\" is missing and does not have an android:defaultValue")
            }
            return WeightEditPageArgs(__title, __buttonText, __buttonState)
        }
    }
}
