/*
 * Carries only a wheel GUID, serialized under the key wheelGUID.
 */
package com.galmetia.smartwheel.model

import com.google.gson.annotations.SerializedName

data class Wheel(
    @SerializedName("wheelGUID")
    val wheelGUID: String
)
