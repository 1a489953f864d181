/*
 * Holds one shared route of map points: addRoute keeps points only while recording, start clears
 * the previous route, and stop leaves the points in place for reading.
 */
package com.galmetia.smartwheel.helper

import android.location.Location

import com.google.android.gms.maps.model.LatLng

object RideSummary {
    val route: MutableList<LatLng> = arrayListOf()
    var isRecording = false
        private set

    fun addRoute(location: Location) {
        if(isRecording) {
            route.add(LatLng(location.latitude, location.longitude))
        }
    }

    fun start() {
        isRecording = true
        route.clear()
    }

    fun stop() {
        isRecording = false
    }
}
