/*
 * Holds the JSON request bodies for login and token refresh, with the wire field names fixed by
 * @SerializedName.
 */
package com.galmetia.smartwheel.webapi.model

import com.galmetia.smartwheel.helper.ArrayUtil
import com.galmetia.smartwheel.helper.Utils
import com.google.gson.annotations.SerializedName

object AuthPayload {

    data class OAuthInData(
        @SerializedName(value = "userName") val userName: String,
        @SerializedName(value = "password") val password: String
    ) { // JSON
        fun valid() = userName.isNotEmpty() || password.isNotEmpty()

        companion object {
            // toByteArray encodes the password as UTF-8, and the request then carries the Base64
            // of its SHA-512 digest. The !! throws NullPointerException if getSHA512 returns null.
            fun make(username: String, password: String) : OAuthInData {
                val sha512 = ArrayUtil.getSHA512(password.toByteArray())!!
                val shadbase64 = Utils.byteArrayToBase64(sha512)
                return OAuthInData(username, shadbase64)
            }
        }
    }

    data class RefreshTokenInData(@SerializedName(value = "oldToken") val oldToken: String) // JSON
}
