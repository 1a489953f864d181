/*
 * Gson-mapped service entry that pairs a JSON "type" string with its "url".
 */
package com.galmetia.smartwheel.webapi.model

import com.google.gson.annotations.SerializedName

data class GlobalService(
    @SerializedName("type") val type: String,
    @SerializedName("url") val url: String

)
