/*
 * Immutable record of one ride: its start time plus integer summary metrics, none defaulted.
 */
package com.galmetia.smartwheel.data.entities

data class RideData  (
    val startTime: Long,
    val duration: Int,
    val distance : Int,
    val maxSpeed : Int,
    val avgSpeed : Int,
    val rpm : Int,
    val avgRpm : Int,
    val hr: Int,
    val calories: Int,
    val altitude: Int
)
