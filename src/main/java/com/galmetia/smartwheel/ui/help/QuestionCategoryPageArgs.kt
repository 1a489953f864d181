/*
 * Carries the one required integer category argument for the question category destination,
 * writing it into a Bundle under the key "category" and reading it back from there, so both
 * directions must use the same key.
 */
package com.galmetia.smartwheel.ui.help

import android.os.Bundle
import androidx.navigation.NavArgs

data class QuestionCategoryPageArgs(
        val category: Int
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putInt("category", this.category)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): QuestionCategoryPageArgs {
            bundle.setClassLoader(QuestionCategoryPageArgs::class.java.classLoader)
            val __category : Int
            // A missing key throws rather than falling back, because this argument has no default.
            if (bundle.containsKey("category")) {
                __category = bundle.getInt("category")
            } else {
                throw IllegalArgumentException("Required argument \"category\" is missing and does not have an android:defaultValue")
            }
            return QuestionCategoryPageArgs(__category)
        }
    }
}
