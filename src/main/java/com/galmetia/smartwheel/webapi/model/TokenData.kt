/*
 * Models a token response and builds header strings and claims from it. The payload getter treats
 * the access token as a JWT: it splits the token, Base64-decodes the middle segment and parses
 * that into TokenDataPayLoad. userId reads through that getter, so every access decodes the token
 * again. Expiry is judged from a time kept in Config, not from expires_in.
 */
package com.galmetia.smartwheel.webapi.model

import com.galmetia.smartwheel.helper.JsonUtils
import com.galmetia.smartwheel.helper.Utils
import com.galmetia.smartwheel.log.L
import com.galmetia.smartwheel.model.Config
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.nio.charset.StandardCharsets
import kotlin.jvm.JvmStatic
import org.joda.time.DateTime

/**
 * A TokenData response.
 */
class TokenData(
        access_token: String,
        refresh_token: String,
        @Expose
        @SerializedName("expires_in")
        val expires_in: Long,
        @Expose
        @SerializedName("token_type")
        val token_type: String) : Token(access_token, refresh_token) {
    companion object {
        const val TAG = "TokenData"
        private const val TOKEN_TYPE = "Bearer"

        @JvmStatic
        fun fromJson(json: String?): TokenData? {
            val tokenData = JsonUtils.fromJson(json, TokenData::class.java)
            // A missing payload is only logged, and the parsed object is still returned.
            if (tokenData?.payload == null) {
                L.e(TAG, "cannot parse payload of token")
            }
            return tokenData
        }
    }

    val auth: String
        get() = "$token_type $access_token"

    val payload: TokenDataPayLoad?
        get() {
            val accessTokenParts = access_token.split(".").toTypedArray()
            // A token with no dot, including an empty one, splits into one part and so has no
            // payload; for a.b.c the payload is b.
            if (accessTokenParts.size == 1) return null
            // parse payload of access token
            val jwtPayload = Utils.base64ToByteArray(accessTokenParts[1])!!
            val payloadData: String = String(jwtPayload, StandardCharsets.UTF_8)
            return JsonUtils.fromJson(payloadData, TokenDataPayLoad::class.java)
        }

    val refreshAuth: String
        get() {
            return "${token_type} $refresh_token"
        }

    val userId: String?
        get() {
            return payload?.sub_guid
        }

    val isAccessTokenExpired: Boolean
        get() {
            return DateTime(Config.tokenExpiresTime).isBefore(DateTime.now())
        }
}
