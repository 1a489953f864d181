/*
 * Holds one critical error report, with Gson names equal to the property names.
 */
package com.galmetia.smartwheel.model

import com.google.gson.annotations.SerializedName

data class EeyoCriticalError(
    @SerializedName(value = "timestamp")
    val timestamp: Long,
    @SerializedName(value = "errorType")
    val errorType: Int,
    @SerializedName(value = "errorCode")
    val errorCode: Int
)
