/*
 * Groups the Gson-mapped bodies of web API responses, one data class per reply, and binds each
 * property to its JSON key through @SerializedName so the Kotlin names can differ from the wire
 * names.
 */
package com.galmetia.smartwheel.webapi.model

import com.galmetia.smartwheel.model.JsonBase
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

object HttpResponse {
    /**
     * Gson fills curve from a JSON array of numbers, one byte per element.
     */
    data class ModelCurveOutData(@SerializedName("curve") val curve: ByteArray)

    data class ExchangeKeyOutData(@SerializedName("cipherText1") val cipherText1: String,
                                  @SerializedName("cipherText2") val cipherText2: String)

    data class ActivateWheel(@SerializedName("wheelBLEName") val wheelBLEName: String)

    /**
     * wheelGUID is a var, unlike the other fields here, so it can be reassigned after parsing.
     */
    data class WheelGuidOutData(@SerializedName("wheelGUID") var wheelGUID: String)

    data class RidingUpload(@SerializedName("count") val count: Int)

    data class FotaCheckUpdateOutData(@Expose
                                      @SerializedName("latestVersion") val latestVersion: String,
                                      @Expose
                                      @SerializedName("releaseNote") val releaseNote: String,
                                      @Expose
                                      @SerializedName("eula") val eula: String,
                                      @Expose
                                      @SerializedName("needToUpdate") val needToUpdate: Boolean = false,
                                      @Expose
                                      @SerializedName("isForceUpdate") val isForceUpdate: Boolean = false) : JsonBase()

    /**
     * packageSize is an Int, so a reply whose value is beyond the signed 32-bit range fails to
     * parse.
     */
    data class FotaDownloadOutData(@SerializedName("cipherText1") val cipherText1: String,
                                   @SerializedName("cipherText2") val cipherText2: String,
                                   @SerializedName("fwVersion") val fwVersion: String,
                                   @SerializedName("packageSize") val packageSize: Int)

    data class DeactivateWheel(@SerializedName("deactivated") val deactivated: Boolean)

    data class WheelNamePairable(@SerializedName("bleName") val bleName: String,
                                 @SerializedName("isPairable") val isPairable: Boolean)


    data class Eula(@SerializedName("eulaURL") val eulaURL: String)

    data class UserReport(@SerializedName("success") val success: Boolean)

    data class UserUpdate(@SerializedName("updated") val updated: Boolean)
}
