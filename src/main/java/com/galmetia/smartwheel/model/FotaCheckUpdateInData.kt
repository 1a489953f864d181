/*
 * Groups fwVersion, language and wheelGUID, serialized by Gson under those same JSON names.
 */
package com.galmetia.smartwheel.model

import com.google.gson.annotations.SerializedName

data class FotaCheckUpdateInData(
    @SerializedName(value = "fwVersion")
    val fwVersion: String,
    @SerializedName(value = "language")
    val language: String,
    @SerializedName(value = "wheelGUID")
    val wheelGUID: String
)
