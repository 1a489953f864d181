/*
 * Gson maps the JSON "services" array into GlobalService entries, alongside the integer
 * "flow_edition" field.
 */
package com.galmetia.smartwheel.webapi.model

import com.google.gson.annotations.SerializedName

data class GlobalServiceResponse(
    @SerializedName("services") val services: List<GlobalService>,
    @SerializedName("flow_edition") val flow_edition: Int
)
