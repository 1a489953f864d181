/*
 * JSON body shared by exchangeResetKey and exchangeTempKey, holding the wheel GUID and the
 * randNumA and randNumB strings.
 */
package com.galmetia.smartwheel.webapi.model

import com.google.gson.annotations.SerializedName

data class ExchangeKeyInData( // JSON
    @SerializedName(value = "wheelGUID") val wheelGUID: String,
    @SerializedName(value = "randNumA") val randNumA: String,
    @SerializedName(value = "randNumB") val randNumB: String
)
