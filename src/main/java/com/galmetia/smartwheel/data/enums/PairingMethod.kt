/*
 * Names how pairing was done, by lowercase string value.
 */
package com.galmetia.smartwheel.data.enums

enum class PairingMethod(val value: String) {
    NONE("none"),
    QRCODE("qrcode"),
    UUID("uuid");
    companion object {
        /**
         * Exact match on value; unknown strings, even "NONE" in capitals, yield QRCODE.
         */
        fun fromValue(value: String): PairingMethod {
            return values().find { it.value == value } ?: QRCODE
        }
    }
}
