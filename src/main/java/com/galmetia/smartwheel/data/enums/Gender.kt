/*
 * Pairs each gender option with a stored integer code and its display string resource.
 */
package com.galmetia.smartwheel.data.enums

import androidx.annotation.StringRes
import com.galmetia.smartwheel.R

enum class Gender(val value: Int, @StringRes val resId: Int) {
    MALE(1, R.string.profile_gender_male),
    FEMALE(2, R.string.profile_gender_female),
    UNSPECIFIED(3, R.string.profile_gender_other);

    companion object {
        @JvmStatic
        fun fromValue(value: Int): Gender {
            return values().find { it.value == value } ?: UNSPECIFIED
        }
    }
}
