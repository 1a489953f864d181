/*
 * Body of the distance upload, serialized by Gson as tripDistance.
 */
package com.galmetia.smartwheel.model

import com.google.gson.annotations.SerializedName

data class RidingDistance(
        @SerializedName(value = "tripDistance")
        var tripDistance: Int = 0
)
