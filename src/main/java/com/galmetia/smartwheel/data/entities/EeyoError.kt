/*
 * Holds an error report as a type and code pair, with named constants for some type and code
 * values. The companion decides whether a pair is critical by looking it up in a fixed table of
 * codes per type.
 */
package com.galmetia.smartwheel.data.entities

data class EeyoError(val type: Int = 0, val code: Int = 0) {
    object Type {
        const val MCU_WARNING = 0x52
        const val DEBUG = 0x4f
        const val BP = 0x60
    }

    object Code {
        const val BACK_EMF_ON = 0xaa
        const val BACK_EMF_OFF = 0xaf
        const val CELL_HIGH_TEMP_LV1 = 0x08
        const val CELL_HIGH_TEMP_LV2 = 0x09
        const val CELL_HIGH_TEMP_LV3 = 0x0a
        const val CELL_LOW_TEMP_LV1 = 0x06
        const val CELL_LOW_TEMP_LV2 = 0x07
        const val POWER_SAVING = 0x04
    }

    companion object {
        /**
         * Keys are error types and values are the codes counted as critical for that type. A type
         * absent from this map is never critical, whatever its code.
         */
        private val criticalErrorMap = mutableMapOf(
                Pair(83, listOf(193, 194, 195, 196, 197, 198, 199, 200, 203, 204, 205, 206, 207, 208, 209,
                        210, 211, 212, 213, 214, 215, 216, 217, 218, 219, 220, 221, 222, 223, 224, 225, 226, 230)),
                Pair(Type.BP, listOf(0, 1, 2, 3, 4, 5, 13, 16, 17, 18, 19, 20, 21, 24, 26, 27, 28, 30))
        )

        /**
         * Returns true only when errorType is a key and errorCode appears in its list. For
         * example, (Type.BP, 13) gives true, while (Type.BP, 6) gives false because 6 is not
         * listed.
         */
        fun isCriticalError(errorType: Int, errorCode: Int): Boolean {
            criticalErrorMap.entries.forEach {
                if (it.key == errorType) {
                    it.value.forEach { code ->
                        if (code == errorCode) {
                            return true
                        }
                    }
                }
            }

            return false
        }
    }
}
