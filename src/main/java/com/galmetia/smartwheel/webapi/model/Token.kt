package com.galmetia.smartwheel.webapi.model

import com.galmetia.smartwheel.model.JsonBase
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Access and refresh token of a token response.
 */
open class Token(
        @Expose
        @SerializedName("access_token")
        val access_token: String,

        @Expose
        @SerializedName("refresh_token")
        val refresh_token: String
) : JsonBase()
