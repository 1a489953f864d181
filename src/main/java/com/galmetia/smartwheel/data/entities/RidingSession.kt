/*
 * Holds one riding session's counters and timestamps, with fields marked for Gson's @Expose.
 * adjustedDistance subtracts distanceReset from distance: 1200 and 500 give 700, while 300 and 500
 * give 300.
 */
package com.galmetia.smartwheel.data.entities

import com.galmetia.smartwheel.model.JsonBase
import com.google.gson.annotations.Expose

data class RidingSession(
    @Expose
    var distance: Int = 0,
    @Expose
    var distanceReset: Int = 0,
    @Expose
    var activeDuration: Int = 0,
    @Expose
    var totalDuration: Int = 0,
    @Expose
    var calories: Double = 0.0,
    @Expose
    var startTime: Long = 0L,
    @Expose
    var resumeTime: Long = 0L,
    @Expose
    var endTime: Long = 0L
) : JsonBase() {

    // Distance since the reset mark; the raw distance if it is below the mark
    val adjustedDistance get() = if (distance >= distanceReset) distance - distanceReset else distance

    companion object {
        private val TAG     = RidingSession::class.java.simpleName

        /**
         * Returns a session whose counters and timestamps are all zero, the same as the
         * no-argument constructor.
         */
        fun make()          = RidingSession()
    }
}
