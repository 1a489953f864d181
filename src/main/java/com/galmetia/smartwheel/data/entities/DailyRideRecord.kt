/*
 * Room entity for the daily_ride_record table, storing one ride summary (battery use, distance,
 * duration, calories) keyed by timestamp. @Expose marks the fields for Gson serialization via
 * JsonBase.
 */
package com.galmetia.smartwheel.data.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.galmetia.smartwheel.model.JsonBase
import com.galmetia.smartwheel.utils.DateTime
import com.google.gson.annotations.Expose

@Entity(tableName = "daily_ride_record")
data class DailyRideRecord(

    @ColumnInfo(name = "timestamp")
    @PrimaryKey
    @Expose
    var timestamp: Long = DateTime().calendarOfDayEnd().timeInMillis,

    @ColumnInfo(name = "battery_consumption")
    @Expose
    var batteryConsumption: Int = 0,

    @ColumnInfo(name = "distance")
    @Expose
    var distance: Int = 0,

    @ColumnInfo(name = "duration")
    @Expose
    var duration: Int = 0,

    @ColumnInfo(name = "calories")
    @Expose
    var calories: Double = 0.0
) : JsonBase() {

    companion object {
        private const val TAG = "DailyRideRecord"

        /**
         * Equivalent to calling the constructor with no arguments, so every field takes its
         * default.
         */
        fun make(): DailyRideRecord {
            return DailyRideRecord()
        }
    }
}
