/*
 * Holds the claims decoded from an access token's JWT payload. A data class compares array
 * properties by reference, so equals and hashCode are written out to compare scope and group by
 * content and to stay consistent with each other.
 */
package com.galmetia.smartwheel.webapi.model

import com.google.gson.annotations.Expose
import java.util.Arrays

data class TokenDataPayLoad(
        @Expose
        val jti: String? = null,
        @Expose
        val iss: String? = null,
        @Expose
        val sub_guid: String? = null,
        @Expose
        val aud: String? = null,
        @Expose
        val exp: Long = 0,
        @Expose
        val iat: Long = 0,
        @Expose
        val scope: Array<String>,
        @Expose
        val group: Array<String>
) {
    // arrays are compared by content
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // An instance of any other class, a subclass included, is never equal.
        if (javaClass != other?.javaClass) return false

        other as TokenDataPayLoad

        if (jti != other.jti) return false
        if (iss != other.iss) return false
        if (sub_guid != other.sub_guid) return false
        if (aud != other.aud) return false
        if (exp != other.exp) return false
        if (iat != other.iat) return false
        if (!Arrays.equals(scope, other.scope)) return false
        if (!Arrays.equals(group, other.group)) return false

        return true
    }

    override fun hashCode(): Int {
        // Each step multiplies by 31 and adds the next field's hash, with a null string adding 0,
        // in the same field order as equals.
        var result = jti?.hashCode() ?: 0
        result = 31 * result + (iss?.hashCode() ?: 0)
        result = 31 * result + (sub_guid?.hashCode() ?: 0)
        result = 31 * result + (aud?.hashCode() ?: 0)
        result = 31 * result + exp.hashCode()
        result = 31 * result + iat.hashCode()
        result = 31 * result + Arrays.hashCode(scope)
        result = 31 * result + Arrays.hashCode(group)
        return result
    }
}
