// Stand-in for Google Fit's com.google.android.gms.fitness.data.DataType and Field
// (play-services-fitness is not served): the data types and fields the app writes and reads.
package com.google.android.gms.fitness.data

class Field(val name: String) {
    override fun toString() = name

    companion object {
        @JvmField val FIELD_ACTIVITY = Field("activity")
        @JvmField val FIELD_CALORIES = Field("calories")
        @JvmField val FIELD_DISTANCE = Field("distance")
        @JvmField val FIELD_DURATION = Field("duration")
    }
}

// scopeArea: the Fit OAuth scope area ("activity", "location") this type belongs to
class DataType(val name: String, val fields: List<Field>, internal val scopeArea: String) {
    override fun toString() = name

    companion object {
        @JvmField val TYPE_ACTIVITY_SEGMENT = DataType("com.google.activity.segment", listOf(Field.FIELD_ACTIVITY), "activity")
        @JvmField val TYPE_MOVE_MINUTES = DataType("com.google.active_minutes", listOf(Field.FIELD_DURATION), "activity")
        @JvmField val TYPE_CALORIES_EXPENDED = DataType("com.google.calories.expended", listOf(Field.FIELD_CALORIES), "activity")
        @JvmField val TYPE_DISTANCE_DELTA = DataType("com.google.distance.delta", listOf(Field.FIELD_DISTANCE), "location")
        // as in Fit, the aggregates of these two are the same types
        @JvmField val AGGREGATE_CALORIES_EXPENDED = TYPE_CALORIES_EXPENDED
        @JvmField val AGGREGATE_DISTANCE_DELTA = TYPE_DISTANCE_DELTA
    }
}
