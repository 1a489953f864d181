// Stand-in for Google Fit's com.google.android.gms.fitness.request.DataDeleteRequest
// (play-services-fitness is not served): the interval, data types and whether sessions go too.
package com.google.android.gms.fitness.request

import com.google.android.gms.fitness.data.DataType
import java.util.concurrent.TimeUnit

class DataDeleteRequest private constructor(
    val startTimeMillis: Long,
    val endTimeMillis: Long,
    val dataTypes: List<DataType>,
    val deleteAllSessions: Boolean
) {
    class Builder {
        private var startMillis = 0L
        private var endMillis = 0L
        private val dataTypes = ArrayList<DataType>()
        private var deleteAllSessions = false

        fun setTimeInterval(startTime: Long, endTime: Long, unit: TimeUnit) = apply {
            startMillis = unit.toMillis(startTime)
            endMillis = unit.toMillis(endTime)
        }
        fun addDataType(dataType: DataType) = apply { if (dataType !in dataTypes) dataTypes.add(dataType) }
        fun deleteAllSessions() = apply { deleteAllSessions = true }
        /**
         * Fit's builder also refuses a request that marks no data type, source or session for
         * deletion; this stub builds it.
         */
        fun build(): DataDeleteRequest {
            require(startMillis > 0 && endMillis > startMillis) { "Must specify a valid time interval" }
            return DataDeleteRequest(startMillis, endMillis, ArrayList(dataTypes), deleteAllSessions)
        }
    }
}
