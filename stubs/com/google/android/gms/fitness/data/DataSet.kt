// Stand-in for Google Fit's com.google.android.gms.fitness.data.DataSet (play-services-fitness
// is not served): the data points of one data source.
package com.google.android.gms.fitness.data

class DataSet private constructor(val dataSource: DataSource, val dataPoints: List<DataPoint>) {
    val dataType: DataType get() = dataSource.dataType

    // a copy holding only the points that match
    internal fun filter(predicate: (DataPoint) -> Boolean) = DataSet(dataSource, dataPoints.filter(predicate))

    class Builder internal constructor(private val dataSource: DataSource) {
        private val dataPoints = ArrayList<DataPoint>()

        fun add(dataPoint: DataPoint) = apply {
            require(dataPoint.dataSource == dataSource) { "DataPoint does not belong to this DataSet's data source" }
            dataPoints.add(dataPoint)
        }
        fun build() = DataSet(dataSource, ArrayList(dataPoints))
    }

    companion object {
        @JvmStatic fun builder(dataSource: DataSource) = Builder(dataSource)
    }
}
