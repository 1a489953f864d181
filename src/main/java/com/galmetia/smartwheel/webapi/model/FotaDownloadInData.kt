/*
 * JSON body for downloadFotaPackage that names the wheel and the firmware version and carries two
 * byte arrays as text.
 */
package com.galmetia.smartwheel.webapi.model

import com.galmetia.smartwheel.helper.Utils
import com.google.gson.annotations.SerializedName

data class FotaDownloadInData( // JSON
    @SerializedName(value = "wheelGUID") val wheelGUID: String,
    @SerializedName(value = "fwVersion") val fwVersion: String,
    @SerializedName(value = "randNumA") val randNumA: String,
    @SerializedName(value = "randNumB") val randNumB: String
) {
    companion object {
        fun make(wheelGUID: String,
                 fwVersion: String,
                 number: ByteArray,
                 numberPlus: ByteArray
        ) : FotaDownloadInData {
            // number becomes randNumA and numberPlus becomes randNumB. Each is encoded by
            // Utils.byteArrayToBase64NoWrap, unlike the byteArrayToBase64 call in AuthPayload.
            val numberbase64 =  Utils.byteArrayToBase64NoWrap(number)
            val numberplusbase64 =  Utils.byteArrayToBase64NoWrap(numberPlus)
            return FotaDownloadInData(wheelGUID, fwVersion, numberbase64, numberplusbase64)
        }
    }
}
