/*
 * Holds one riding-log sample with motor rpm, torques, distance, regen status, a timestamp in
 * milliseconds and GPS position, all fields marked @Expose for Gson; regenStatus is the only
 * mutable field.
 */
package com.galmetia.smartwheel.service

import com.galmetia.smartwheel.model.JsonBase
import com.google.gson.annotations.Expose

data class RidingLogData (
    @Expose
    val rpm : Int = 0,
    @Expose
    val inputTorque : Int = 0,
    @Expose
    val outputTorque : Int = 0,
    @Expose
    val distance : Int = 0,
    @Expose
    var regenStatus : Int = 0,
    @Expose
    val pollingTimeMills : Long = 0L,
    @Expose
    val longitude : Double = 0.0,
    @Expose
    val latitude : Double = 0.0

 ) : JsonBase() {
    /**
     * Each key equals its property name.
     */
    companion object {
        const val RPM = "rpm"
        const val IN_TOR = "inputTorque"
        const val OUT_TOR = "outputTorque"
        const val DISTANCE = "distance"
        const val REGENSTATUS = "regenStatus"
        const val TIMESTAMP = "pollingTimeMills"
        const val LONGITUDE = "longitude"
        const val LATITUDE = "latitude"
    }
}
