/*
 * Immutable MvRx state snapshot of the wheel, covering its link status, battery, charging, ride
 * figures and debug text. Screens read the derived properties below, which combine the raw fields
 * into connection and firmware-update checks.
 */
package com.galmetia.smartwheel.data.entities

import com.airbnb.mvrx.MvRxState
import com.galmetia.smartwheel.data.enums.ChargingState
import com.galmetia.smartwheel.model.Config
import com.galmetia.smartwheel.service.SwxServBinder
import java.util.Date

data class BikeState(
    val paired: Boolean = false,
    val btEnabled: Boolean = false,
    val btConnected: Boolean = SwxServBinder.isBleConnected(),
    val eeyoWheelOff: Boolean = Config.eeyoWheelOff,

    val rawBattery: Int = -1,
    val adjustBattery: Int = -1,
    val avgSpeed: Float = 0f,
    val rangeEstimateMeter: Int = 0,
    val chargingState: ChargingState = ChargingState.NO_CHARGING,
    val regenLevel: Int = 0,
    val certificated: Boolean = SwxServBinder.isCertification(),

    val speed: Int = 0,
    val dailyDuration: Int = 0,
    val dailyDistance: Int = 0,
    val dailyCalories: Double = 0.0,
    val inputTorque: Int = 0,


    val timestamp: Long = Date().time,
    val isStill: Boolean = true,
    val debugMessage: String = ""
) :
    MvRxState {

    val wheelConnected: Boolean
        get() = paired && btConnected
    val lowBattery: Boolean
        get() = !batteryLoading && adjustBattery <= 20
    val noConnection: Boolean
        get() = !btConnected || !btEnabled || !paired
    val chargerConnected: Boolean
        get() = chargingState != ChargingState.NO_CHARGING
    val batteryLoading: Boolean
        get() = adjustBattery < 0
    /**
     * This is true if any one condition holds: no connection, low battery or a charger attached.
     */
    val rejectFotaOrNot: Boolean
        get() = noConnection || lowBattery || chargerConnected
}
