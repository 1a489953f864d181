// Stand-in for Google Fit's com.google.android.gms.fitness.request.SessionReadRequest
// (play-services-fitness is not served): the interval, session name and data types to read.
package com.google.android.gms.fitness.request

import com.google.android.gms.fitness.data.DataType
import java.util.concurrent.TimeUnit

class SessionReadRequest private constructor(
    val startTimeMillis: Long,
    val endTimeMillis: Long,
    val sessionName: String?,
    val dataTypes: List<DataType>
) {
    /**
     * Fit's builder also offers setSessionId and readSessionsFromAllApps; this stub lacks both.
     */
    class Builder {
        private var startMillis = 0L
        private var endMillis = 0L
        private var sessionName: String? = null
        private val dataTypes = ArrayList<DataType>()

        fun setTimeInterval(startTime: Long, endTime: Long, unit: TimeUnit) = apply {
            startMillis = unit.toMillis(startTime)
            endMillis = unit.toMillis(endTime)
        }
        fun read(dataType: DataType) = apply { if (dataType !in dataTypes) dataTypes.add(dataType) }
        fun setSessionName(sessionName: String) = apply { this.sessionName = sessionName }
        fun build(): SessionReadRequest {
            require(startMillis > 0 && endMillis > startMillis) { "Invalid time interval specified" }
            return SessionReadRequest(startMillis, endMillis, sessionName, ArrayList(dataTypes))
        }
    }
}
