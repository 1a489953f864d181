/*
 * Holds an ECU battery level and temperature plus a polling time, read by Gson from JSON keys of
 * the same names.
 */
package com.galmetia.smartwheel.webapi.model

import com.google.gson.annotations.SerializedName

data class RidingStatusData(
        @SerializedName("ecuBatteryLevel")
        val ecuBatteryLevel: Int,

        @SerializedName("ecuBatteryTemp")
        val ecuBatteryTemp: Int,

        @SerializedName("pollingTimeMills")
        val pollingTimeMills: Long
)
