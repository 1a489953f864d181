/*
 * Carries a nullable display speed, serialized through JsonBase.toJson.
 */
package com.galmetia.smartwheel.model

import com.google.gson.annotations.Expose

data class DisplaySpeedParam(
    @Expose
    val speed: Int?
) : JsonBase()
