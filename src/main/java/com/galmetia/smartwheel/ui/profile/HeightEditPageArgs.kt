/*
 * Holds the height page's navigation arguments. toBundle writes title, buttonText and buttonState
 * under fixed keys, and fromBundle reads the same keys back, rejecting any bundle that lacks one
 * of them or holds a null string.
 */
package com.galmetia.smartwheel.ui.profile

import android.os.Bundle

import androidx.navigation.NavArgs

data class HeightEditPageArgs(
    val title: String,
    val buttonText: String,
    val buttonState: Int
) : NavArgs {
    fun toBundle() = Bundle().also {
        it.putString("title", title)
        it.putString("buttonText", buttonText)
        it.putInt("buttonState", buttonState)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): HeightEditPageArgs {
            // Sets the bundle's class loader before any value is read from it.
            bundle.classLoader = HeightEditPageArgs::class.java.classLoader
            val title: String?
            if (bundle.containsKey("title")) {
                title = bundle.getString("title")
                // A key that is present but holds null also fails, because title must be non-null.
                if (title == null) {
                    throw IllegalArgumentException("Argument \"title\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"title\" is missing and does not have an android:defaultValue")
            }
            val buttonText: String?
            if (bundle.containsKey("buttonText")) {
                buttonText = bundle.getString("buttonText")
                if (buttonText == null) {
                    throw IllegalArgumentException("Argument \"buttonText\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"buttonText\" is missing and does not have an android:defaultValue")
            }
            // containsKey is checked first because getInt returns 0 for a missing key, which would
            // make an absent buttonState look the same as 0.
            val buttonState: Int
            if (bundle.containsKey("buttonState")) {
                buttonState = bundle.getInt("buttonState")
            } else {
                throw IllegalArgumentException("Required argument \"buttonState\" is missing and does not have an android:defaultValue")
            }
            return HeightEditPageArgs(
                title = title,
                buttonText = buttonText,
                buttonState = buttonState
            )
        }
    }
}
