/*
 * Holds a user's profile as Gson-mapped fields and turns them into display text. Birthday text
 * comes from a Joda parse. Height and weight text is in metric or imperial units, chosen by
 * Config.isMetricUnit. A zero height or weight is shown as the default values. The formatting
 * methods read App.context and Config, so both must be ready before those methods are called. A
 * per-field change mask compares two profiles, and equals and hashCode use the same eight fields.
 */
package com.galmetia.smartwheel.model

import android.content.Context
import com.galmetia.smartwheel.App
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.data.enums.Gender
import com.galmetia.smartwheel.data.enums.MeasureUnit
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.utils.cmToInch
import com.galmetia.smartwheel.utils.kgToLb
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

data class UserProfile
(
        @Expose @SerializedName("firstName") val firstName: String = "",
        @Expose @SerializedName("lastName") val lastName: String = "",
        @Expose @SerializedName("nickName") var nickName: String = "",
        @Expose @SerializedName("email") val email: String = "",
        @Expose @SerializedName("birthday") var birthday: String = "1985-01-01",
        @Expose @SerializedName("gender") val gender: Int = Gender.UNSPECIFIED.value,
        @Expose @SerializedName("height") var height: Float = 0f,
        @Expose @SerializedName("weight") var weight: Float = 0f,
        @Expose @SerializedName("photoUrl") val photoUrl: String = "",
        @Expose @SerializedName("unit") val unit: Int = MeasureUnit.METRIC.value,
        @Expose @SerializedName("totalDistance") var totalDistance: Int = 0
) : JsonBase() {

    override fun toString(): String {
        return "UserProfile(firstName=$firstName, lastName=$lastName, nickName=$nickName, email=$email, birthday=$birthday, gender=$gender, height=$height, weight=$weight, photoUrl=$photoUrl, unit=$unit, totalDistance=$totalDistance)"
    }

    // Parses birthday with Joda's default parser and formats it in the long date style; the
    // default "1985-01-01" parses without error.
    val birthdayDisplayString: String
        get() {
            val dt: DateTime
            // Any parse failure is logged and turned into an empty string, so a bad stored value
            // never throws into the UI.
            try {
                dt = DateTime.parse(birthday)
            } catch (ex: Exception) {
                L.e(TAG, "bad birthday format: " + birthday)
                return ""
            }
            return dt.toString(DateTimeFormat.longDate())
        }

    fun heightString(): String {
        // A height of zero means unset, so 170 is shown instead; the stored height is not changed.
        return if (height == 0f) formatHeight(DEFAULT_HEIGHT) else formatHeight(height)
    }

    fun weightString(): String {
        // A weight of zero means unset, so 75 is shown instead; the stored weight is not changed.
        return if (weight == 0f) formatWeight(DEFAULT_WEIGHT) else formatWeight(weight)
    }

    private fun formatHeight(height: Float): String {
        val context: Context = App.context
        return if (Config.isMetricUnit) {
            // toInt truncates, so a height of 175.9 prints as 175 with the centimetre label.
            String.format("%d %s", height.toInt(), context.getString(R.string.profile_cm))
        } else {
            val totalInches = cmToInch(height.toInt())
            // Splits the whole inches into feet and the remainder; for example, 70 inches gives 5
            // feet and 10 inches.
            val feet = totalInches / 12
            val inches = totalInches % 12
            String.format("%d %s, %d %s", feet, context.getString(R.string.profile_feet), inches, context.getString(R.string.profile_inches))
        }
    }

    private fun formatWeight(weight: Float): String {
        val context: Context = App.context
        return if (Config.isMetricUnit) {
            String.format("%d %s", weight.toInt(), context.getString(R.string.profile_kg))
        } else {
            // The converted pounds are truncated by toInt, not rounded.
            val pounds = kgToLb(weight)
            String.format("%d %s", pounds.toInt(), context.getString(R.string.profile_pounds))
        }
    }

    // Flags per field: 0 nick name, 2 birthday, 3 gender, 4 height, 5 weight
    fun getDifference(other: UserProfile): Array<Boolean> {
        // Each flag is set by its own inequality check, so several can be true at once, and
        // comparing a profile with an identical one gives all false.
        val result = arrayOf(false, false, false, false, false, false)
        if (nickName != other.nickName) {
            result[0] = true
        }
        if (birthday != other.birthday) {
            result[2] = true
        }
        if (gender != other.gender) {
            result[3] = true
        }
        // Floats are compared exactly, so 170.0 and 170.01 count as a change.
        if (height != other.height) {
            result[4] = true
        }
        if (weight != other.weight) {
            result[5] = true
        }
        return result
    }

    fun needInitialization(): Boolean {
        // True when either value is below 10, including the unset default of 0; for example,
        // height 170 with weight 0 gives true.
        return this.height < 10
                || this.weight < 10
    }

    // photoUrl, unit and totalDistance are ignored, so profiles that differ only in those fields
    // are equal.
    override fun equals(other: Any?): Boolean {
        if (other is UserProfile) {
            if (firstName == other.firstName &&
                    lastName == other.lastName &&
                    nickName == other.nickName &&
                    email == other.email &&
                    birthday == other.birthday &&
                    gender == other.gender &&
                    height == other.height &&
                    weight == other.weight) {
                return true
            } else {
                return false
            }
        } else {
            return false
        }
    }

    // photoUrl, unit and totalDistance are not part of the hash, as in equals
    override fun hashCode(): Int {
        // Combines the same eight fields as equals, using the multiplier 31, so equal profiles
        // always hash the same.
        var result = firstName.hashCode()
        result = 31 * result + lastName.hashCode()
        result = 31 * result + nickName.hashCode()
        result = 31 * result + email.hashCode()
        result = 31 * result + birthday.hashCode()
        result = 31 * result + gender
        result = 31 * result + height.hashCode()
        result = 31 * result + weight.hashCode()
        return result
    }

    companion object {

        private const val TAG = "UserProfile"

        /**
         * Used only as display fallbacks, as centimetres and kilograms.
         */
        const val DEFAULT_HEIGHT = 170f
        const val DEFAULT_WEIGHT = 75f
    }
}
