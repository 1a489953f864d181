/*
 * Lists input events as singleton objects of a sealed class, so every subtype is declared here and
 * can be matched exhaustively.
 */
package com.galmetia.smartwheel.data.entities

sealed class FotaEvent {
    object TryPowerOff : FotaEvent()
    object WheelPoweredOff : FotaEvent()
    object WheelDisconnected : FotaEvent()
    object PowerOffFailed : FotaEvent()
    object FotaSuccess : FotaEvent()
    object FotaFailure : FotaEvent()
    object WheelConnected : FotaEvent()
    object StopFota : FotaEvent()
}
