/*
 * Holds one snapshot of a Bluetooth device's status readings (connection and lock flags, ECU
 * values, battery values and motor values) and lets it be passed through Android Parcels.
 * writeToParcel packs every field into a single Bundle under a string key, and the private
 * constructor reads the same keys back. The Parcelable framework reaches that constructor through
 * the CREATOR companion. Values travel by key, so the two methods may list fields in different
 * orders, but each key must match on both sides.
 */
package com.galmetia.smartwheel.service

import android.bluetooth.BluetoothDevice
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

import java.util.Arrays

class DataCollectionWheelData : Parcelable {

    var device: BluetoothDevice? = null
    var isConnect = false
    var isUnlock = false
    var ecuStatus = 0
    /**
     * Nullable, and it comes back null after unparcelling whenever null was stored; toString then
     * prints it as an empty string.
     */
    var fwVersion: IntArray? = null
    var ecuMode = 0
    var rssi = 0
    var batteryLevel = 0
    var batteryVoltage = 0
    var batteryTemp = 0
    var batteryFault: IntArray? = null
    var rpm = 0
    var motorStatus = 0
    var outputTor = 0
    var inputTor = 0
    var boostStatus = 0
    var regenStatus = 0
    var distance = 0
    var motorTemperature = 0

    /**
     * Sets only the device. Every other field keeps its default (false, 0 or null) until a caller
     * assigns it.
     */
    constructor(bt: BluetoothDevice?) {
        device = bt
    }

    private constructor(parcel: Parcel) {
        // The class loader lets the nested BluetoothDevice Parcelable be unmarshalled. The !!
        // throws if the parcel holds a null bundle. Any key missing from the bundle yields false,
        // 0 or null from the getters below.
        val bundle = parcel.readBundle(DataCollectionWheelData::class.java.classLoader)!!
        device = bundle.getParcelable(PARCEL_BLUETOOTH_DEVICE)
        isConnect = bundle.getBoolean(PARCEL_IS_CONNECTED)
        isUnlock = bundle.getBoolean(PARCEL_IS_UNLOCKED)
        ecuStatus = bundle.getInt(PARCEL_ECU_STATUS)
        fwVersion = bundle.getIntArray(PARCEL_FW_VERSION)
        ecuMode = bundle.getInt(PARCEL_ECU_MODE)
        rssi = bundle.getInt(PARCEL_ECU_RSSI)
        batteryLevel = bundle.getInt(PARCEL_BAT_LEVEL)
        batteryFault = bundle.getIntArray(PARCEL_BAT_FAULT)
        batteryVoltage = bundle.getInt(PARCEL_BAT_VOLTAGE)
        batteryTemp = bundle.getInt(PARCEL_BAT_TEMP)
        motorStatus = bundle.getInt(PARCEL_MOTOR_STATUS)
        rpm = bundle.getInt(PARCEL_MOTOR_RPM)
        inputTor = bundle.getInt(PARCEL_MOTOR_INPUT_TOR)
        outputTor = bundle.getInt(PARCEL_MOTOR_OUTPUT_TOR)
        distance = bundle.getInt(PARCEL_MOTOR_DISTANCE)
        boostStatus = bundle.getInt(PARCEL_MOTOR_BOOST_STATUS)
        regenStatus = bundle.getInt(PARCEL_MOTOR_REGEN_STATUS)
        motorTemperature = bundle.getInt(PARCEL_MOTOR_TEMP)
    }

    /**
     * Covers only the device, the connect and lock flags, the firmware and ecuStatus; battery and
     * motor values are left out. For example, isConnect=true, isUnlock=false and fwVersion=[1,2]
     * give "…, connect, lock, fw=[1, 2], ecuStatus=0(UNLOCK1,LOCK2)". The parenthesised suffix is
     * literal text.
     */
    override fun toString(): String {
        return "device: $device, " +
                "${if (isConnect) "connect" else "disconnect"}, ${if (isUnlock) "unlock" else "lock"}, " +
                "fw=${if (fwVersion == null) "" else Arrays.toString(fwVersion)}, ecuStatus=${ecuStatus}(UNLOCK1,LOCK2)"
    }

    /**
     * Writes exactly one Bundle, so the constructor must read exactly one Bundle back.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val bundle = Bundle(DataCollectionWheelData::class.java.classLoader)
        bundle.putParcelable(PARCEL_BLUETOOTH_DEVICE, device)
        bundle.putBoolean(PARCEL_IS_CONNECTED, isConnect)
        bundle.putBoolean(PARCEL_IS_UNLOCKED, isUnlock)
        bundle.putInt(PARCEL_ECU_STATUS, ecuStatus)
        bundle.putIntArray(PARCEL_FW_VERSION, fwVersion)
        bundle.putInt(PARCEL_ECU_MODE, ecuMode)
        bundle.putInt(PARCEL_ECU_RSSI, rssi)
        bundle.putInt(PARCEL_BAT_LEVEL, batteryLevel)
        bundle.putIntArray(PARCEL_BAT_FAULT, batteryFault)
        bundle.putInt(PARCEL_BAT_VOLTAGE, batteryVoltage)
        bundle.putInt(PARCEL_BAT_TEMP, batteryTemp)
        bundle.putInt(PARCEL_MOTOR_STATUS, motorStatus)
        bundle.putInt(PARCEL_MOTOR_RPM, rpm)
        bundle.putInt(PARCEL_MOTOR_INPUT_TOR, inputTor)
        bundle.putInt(PARCEL_MOTOR_OUTPUT_TOR, outputTor)
        bundle.putInt(PARCEL_MOTOR_DISTANCE, distance)
        bundle.putInt(PARCEL_MOTOR_BOOST_STATUS, boostStatus)
        bundle.putInt(PARCEL_MOTOR_REGEN_STATUS, regenStatus)
        bundle.putInt(PARCEL_MOTOR_TEMP, motorTemperature)
        dest.writeBundle(bundle)
    }

    /**
     * Returns 0, declaring that the parcel carries no special objects such as file descriptors.
     */
    override fun describeContents(): Int = 0

    /**
     * Naming the companion CREATOR exposes the static CREATOR field that Parcelable requires.
     */
    companion object CREATOR : Parcelable.Creator<DataCollectionWheelData> {
        /**
         * These keys are shared by writeToParcel and the constructor. Renaming one silently turns
         * its value into a default on read.
         */
        private const val PARCEL_BLUETOOTH_DEVICE = "bt_device"
        private const val PARCEL_IS_CONNECTED = "is_connected"
        private const val PARCEL_IS_UNLOCKED = "is_unlocked"
        private const val PARCEL_ECU_STATUS = "ecu_status"
        private const val PARCEL_FW_VERSION = "fw"
        private const val PARCEL_ECU_MODE = "ecu_mode"
        private const val PARCEL_ECU_RSSI = "rssi"
        private const val PARCEL_BAT_LEVEL = "bat_level"
        private const val PARCEL_BAT_FAULT = "bat_fault"
        private const val PARCEL_BAT_VOLTAGE = "bat_voltage"
        private const val PARCEL_BAT_TEMP = "bat_temp"
        private const val PARCEL_MOTOR_STATUS = "motor_status"
        private const val PARCEL_MOTOR_RPM = "rpm"
        private const val PARCEL_MOTOR_INPUT_TOR = "input_tor"
        private const val PARCEL_MOTOR_OUTPUT_TOR = "output_tor"
        private const val PARCEL_MOTOR_DISTANCE = "distance"
        private const val PARCEL_MOTOR_BOOST_STATUS = "boost_status"
        private const val PARCEL_MOTOR_REGEN_STATUS = "regen_status"
        private const val PARCEL_MOTOR_TEMP = "motor_temp"

        override fun createFromParcel(parcel: Parcel): DataCollectionWheelData {
            return DataCollectionWheelData(parcel)
        }

        /**
         * Returns an array of nulls that the framework fills in.
         */
        override fun newArray(size: Int): Array<DataCollectionWheelData?> {
            return arrayOfNulls(size)
        }
    }
}
