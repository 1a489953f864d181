/*
 * Maps three speed limit options to integer codes 0 to 2.
 */
package com.galmetia.smartwheel.data.enums

enum class SpeedLimit(val value: Int) {
    SPEED_24KPH(0),
    SPEED_25KPH(1),
    SPEED_30KPH(2);

    companion object {
        private const val TAG = "SpeedLimit"
        @JvmStatic
        fun fromValue(value: Int): SpeedLimit {
            return values().find { it.value == value } ?: SPEED_30KPH
        }
    }
}
