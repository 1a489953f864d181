/*
 * Carries a nullable display percentage, serialized through JsonBase.toJson.
 */
package com.galmetia.smartwheel.model

import com.google.gson.annotations.Expose

data class DisplayPercentageParam(
    @Expose
    val percentage: Int?
) : JsonBase()
