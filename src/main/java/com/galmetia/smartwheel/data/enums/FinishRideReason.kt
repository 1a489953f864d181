/*
 * Lists the six reasons a ride can be finished, with no attached data.
 */
package com.galmetia.smartwheel.data.enums

enum class FinishRideReason {
    WHEEL_OFF,
    LOGOUT,
    UNPAIR_WHEEL,
    MANUAL_RESET,
    IDLE_TIMEOUT,
    DISCONNECTION,
}
