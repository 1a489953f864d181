/*
 * Carries a nullable display region, serialized through JsonBase.toJson.
 */
package com.galmetia.smartwheel.model

import com.google.gson.annotations.Expose

data class DisplayRegionParam(
    @Expose
    val region: Int?
) : JsonBase()
