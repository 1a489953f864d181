/*
 * Carries a nullable type, text value and fontSize string for JsonBase.toJson.
 */
package com.galmetia.smartwheel.model

import com.google.gson.annotations.Expose

data class DisplayTypeParam(
    @Expose
    val type: Int?,

    @Expose
    val value: String?,

    @Expose
    val fontSize: String?
) : JsonBase()
