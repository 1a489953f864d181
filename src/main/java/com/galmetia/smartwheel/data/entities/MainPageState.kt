/*
 * Holds mutable main page status: pairing, Bluetooth, charging, protection, timeout, selection and
 * Fota-check flags, plus an optional bike.
 */
package com.galmetia.smartwheel.data.entities

import com.galmetia.smartwheel.data.enums.ProtectionMode

/**
 * Defaults: every flag false, bike null, protection mode NONE.
 */
data class MainPageState(
    var isWheelPaired : Boolean = false,
    var isBluetoothConnected : Boolean = false,
    var isWheelCharging: Boolean = false,
    var isChargerConnected: Boolean = false,
    var protectedModeOn: Boolean = false,
    var isConnectTimeOut : Boolean = false,
    var isSelectionOpen : Boolean = false,
    var isFotaChecked : Boolean = false,
    var bike: BikeState? = null,
    var protectionMode: ProtectionMode = ProtectionMode.NONE
)
