// Stand-in for Google Fit's com.google.android.gms.fitness.data.DataPoint (play-services-fitness
// is not served): one time interval of a data source with its field values.
package com.google.android.gms.fitness.data

import java.util.concurrent.TimeUnit

class DataPoint private constructor(
    val dataSource: DataSource,
    private val startNanos: Long,
    private val endNanos: Long,
    private val values: Map<Field, Any>
) {
    val dataType: DataType get() = dataSource.dataType

    fun getStartTime(unit: TimeUnit) = unit.convert(startNanos, TimeUnit.NANOSECONDS)
    fun getEndTime(unit: TimeUnit) = unit.convert(endNanos, TimeUnit.NANOSECONDS)
    /**
     * Fit's DataPoint.getValue returns a Value wrapper; this stub returns the raw Int, Float or
     * String that was set, or null for a field never set.
     */
    fun getValue(field: Field): Any? = values[field]

    class Builder internal constructor(private val dataSource: DataSource) {
        private var startNanos = 0L
        private var endNanos = 0L
        private val values = LinkedHashMap<Field, Any>()

        fun setTimeInterval(startTime: Long, endTime: Long, unit: TimeUnit) = apply {
            startNanos = unit.toNanos(startTime)
            endNanos = unit.toNanos(endTime)
        }
        fun setField(field: Field, value: Int) = apply { putValue(field, value) }
        fun setField(field: Field, value: Float) = apply { putValue(field, value) }
        fun setActivityField(field: Field, activity: String) = apply { putValue(field, activity) }
        fun build() = DataPoint(dataSource, startNanos, endNanos, LinkedHashMap(values))

        private fun putValue(field: Field, value: Any) {
            require(field in dataSource.dataType.fields) { "$field is not a field of ${dataSource.dataType}" }
            values[field] = value
        }
    }

    companion object {
        @JvmStatic fun builder(dataSource: DataSource) = Builder(dataSource)
    }
}
