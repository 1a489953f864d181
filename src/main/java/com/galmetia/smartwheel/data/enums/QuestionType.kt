/*
 * Classifies a question as None, Wheel, App or Other, each with an integer code; Other uses 99.
 */
package com.galmetia.smartwheel.data.enums

import com.galmetia.smartwheel.helper.DEFAULT_TAG
import com.galmetia.smartwheel.log.L

enum class QuestionType(val value: Int) {
    None(0),
    Wheel(1),
    App(2),
    Other(99);
    companion object {
        /**
         * Parses case-sensitive constant names; unknown input such as "wheel" is logged and
         * becomes Other.
         */
        fun fromString(value: String): QuestionType {
            return try {
                QuestionType.valueOf(value)
            } catch (ex: IllegalArgumentException) {
                L.d(DEFAULT_TAG, "INVALID QuestionType value: $value | $ex")
                Other
            }
        }
    }
}
