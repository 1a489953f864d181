/*
 * Carries a nullable display mode, serialized through JsonBase.toJson.
 */
package com.galmetia.smartwheel.model

import com.google.gson.annotations.Expose

data class DisplayModeParam(
    @Expose
    val mode: Int?
) : JsonBase()
