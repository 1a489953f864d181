/*
 * Maps motor mode integer codes to their event name strings.
 */
package com.galmetia.smartwheel.data.enums

enum class MotorMode(val mode: Int, val event: String) {
    NONE(0, "none"),
    ECO(1, "eco"),
    SPORT(2, "sport"),
    COMMUTER(3, "commute");

    companion object {
        private const val TAG = "MoterMode"
        @JvmStatic
        fun fromMode(mode: Int): MotorMode {
            return values().find { it.mode == mode } ?: SPORT
        }
    }
}
