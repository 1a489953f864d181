/*
 * Carries a wheel's identity, firmware, diameter, motor, boost and battery readings as Gson maps
 * them from JSON. Every parameter has a default, so Kotlin also emits a no-argument constructor,
 * and keys absent from the JSON stay null or 0.
 */
package com.galmetia.smartwheel.webapi.model

import com.google.gson.annotations.SerializedName

data class WheelStateInData(
        @SerializedName("wheelGUID")
        val wheelGUID: String? = null,

        @SerializedName("name")
        val name: String? = null,

        @SerializedName("fwVersion")
        val fwVersion: String? = null,

        @SerializedName("diameter")
        val diameter: Int = 0,

        @SerializedName("motorStatus")
        val motorStatus: Int = 0,

        @SerializedName("boostStatus")
        val boostStatus: Int = 0,

        @SerializedName("batteryLevel")
        val batteryLevel: Int = 0,

        @SerializedName("batteryVoltage")
        val batteryVoltage: Int = 0,

        @SerializedName("batteryCellTemp")
        val batteryCellTemp: Int = 0
)
