/*
 * Keeps the user's settings as plain ints and booleans, each marked @Expose, so Gson writes them
 * directly. Enum-backed settings are stored by their minute, value or region numbers. Any omitted
 * argument takes its default, and @JvmOverloads gives Java callers the same defaults. make instead
 * takes a snapshot of the current Config.
 */
package com.galmetia.smartwheel.model

import com.galmetia.smartwheel.data.enums.AutoLock
import com.galmetia.smartwheel.data.enums.MeasureUnit
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class UserSettings @JvmOverloads constructor(
    @SerializedName("autoLock")
    @Expose
    val autoLock: Int = AutoLock.NEVER.minute,

    @SerializedName("unit")
    @Expose
    val unit: Int = MeasureUnit.METRIC.value,

    @SerializedName("ridingDataConsent")
    @Expose
    val ridingDataConsent: Boolean = false,

    @SerializedName("personalDataConsent")
    @Expose
    val personalDataConsent: Boolean = false,

    @SerializedName("eulaConsent")
    @Expose
    val eulaConsent: Boolean = false,

    @SerializedName("usingRegion")
    @Expose
    val usingRegion: Int = 1,

    @SerializedName("lockOption")
    @Expose
    val lockOption: Boolean = true

) : JsonBase() {
    companion object {
        // Builds the settings from the current Config values
        fun make(): UserSettings {
            // The arguments are positional and must follow the constructor order. For example,
            // isPhysicalAttributesAvailable fills personalDataConsent and isLockEnable fills
            // lockOption.
            return UserSettings(
                Config.autoLockMode.minute,
                Config.measureUnit.value,
                Config.isRidingDataCollection,
                Config.isPhysicalAttributesAvailable,
                Config.isEulaAgreed,
                Config.usingRegion.region,
                Config.isLockEnable
            )
        }
    }
}
