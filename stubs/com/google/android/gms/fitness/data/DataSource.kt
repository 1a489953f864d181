// Stand-in for Google Fit's com.google.android.gms.fitness.data.DataSource (play-services-fitness
// is not served): holds the package, data type, stream name and type it is built with.
package com.google.android.gms.fitness.data

import android.content.Context

class DataSource private constructor(
    val appPackageName: String?,
    val dataType: DataType,
    val streamName: String,
    val type: Int
) {
    class Builder {
        private var appPackageName: String? = null
        private var dataType: DataType? = null
        private var streamName = ""
        private var type = TYPE_RAW

        fun setAppPackageName(context: Context) = apply { appPackageName = context.packageName }
        fun setDataType(dataType: DataType) = apply { this.dataType = dataType }
        fun setStreamName(streamName: String) = apply { this.streamName = streamName }
        fun setType(type: Int) = apply { this.type = type }
        fun build() = DataSource(appPackageName, checkNotNull(dataType) { "Must set data type" }, streamName, type)
    }

    companion object {
        const val TYPE_RAW = 0
        const val TYPE_DERIVED = 1
    }
}
